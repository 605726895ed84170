/*
 * Draws a three-character LCD-style readout from two stacked TextViews that share an asset font: a
 * faint "888" ghost behind and the live digits in front. onMeasure sizes the view to the bounds of
 * "888" at a font height derived from the available space. onLayout stretches both texts over the
 * view, shifted up slightly. setDim, blink and setValue change only the front text.
 */
package com.tellalio.android.openheart.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class LCD extends ViewGroup {
	
	TextView lcd;
	TextView lcdBack;
	Typeface lcdFont;
	
	int colorOn = Color.argb(255,233,233,233); 
	int colorDim = Color.argb(178,233,233,233);
	int colorBack = Color.argb(25,255,255,255);
	int fontSize = 0;
	int fontW = 0;
	int fontH = 0;
	int numChar = 3;
	String emptyVal = "888";
	boolean isDim = false;
	
	public LCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LCD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LCD(Context context) {
		super(context);
		init();
	}
	
	
	void init() {
		lcdFont = Typeface.createFromAsset(getContext().getAssets(), "font/lcd.ttf");
		
		lcd = new TextView(getContext());
		lcd.setTypeface(lcdFont);
		lcd.setText(""); 
		lcd.setTextColor(colorOn);
		lcd.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		lcdBack = new TextView(getContext());
		lcdBack.setTypeface(lcdFont);
		lcdBack.setText(emptyVal);
		lcdBack.setTextColor(colorBack);
		lcdBack.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		// The ghost is added first so the live digits draw over it.
		addView(lcdBack);
		addView(lcd);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The children are laid out only when the size or position changes; otherwise they keep
		// their earlier bounds.
		if (changed) {

			float offset = 0.07f;
			float fontFactor = 1.3f;
			
			// The text is lifted by 7% of the height and sized at 1.3 times it: for a view 100 px
			// tall, the top is at -7 and the text is 130 px.
			lcd.layout( 0, -(int)((b - t)*offset), r - l, b - t);
			lcd.setTextSize(TypedValue.COMPLEX_UNIT_PX, (b - t)*fontFactor);
			lcd.setGravity(Gravity.TOP);
			
			lcdBack.layout( 0, -(int)((b - t)*offset), r - l, b - t);
			lcdBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, (b - t)*fontFactor);
			lcdBack.setGravity(Gravity.TOP);
			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int w = 	MeasureSpec.getSize(widthMeasureSpec);
      int h = 	MeasureSpec.getSize(heightMeasureSpec);
     
      // Example: w=400, h=100 gives 400 > 300, so fontH=100; w=240, h=200 gives
      // fontH=(240/3)*2=160, using integer division.
      if (w > numChar * h) { 
	      //Too Wide:
    	  fontH = h;
	      fontW = numChar * h;
	  } else {
	      //Too Tall
	      fontW = w;
	      fontH = (w / numChar) * 2;
	  }
      fontSize = fontH;
      
      Paint p = new Paint();
      p.setTypeface(lcdFont);
      p.setTextSize(fontSize);
      p.setFakeBoldText(true);
      Rect r = new Rect();
      p.getTextBounds(emptyVal, 0, emptyVal.length(), r);
      
      // The measured size ignores the parent's spec mode: it is the fake-bold bounds of "888".
      // Children are not measured here.
      super.onMeasure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
	}
	
	public void setDim (boolean st) {
		if (st != isDim) {
			// Only the front digits dim; the ghost keeps colorBack.
			lcd.setTextColor(st?colorDim:colorOn);
			isDim = st;
		}
	}
	
	int blinkInterval = 0;
	Runnable blinker = new Runnable() {
		public void run() {
			lcd.setVisibility(lcd.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
			// The runnable reschedules itself with the current interval, so it keeps toggling
			// until removed.
			postDelayed(this, blinkInterval);
		}
	};

	/**
	 * Shows and hides the digits every interval ms; 0 stops it and leaves them shown.
	 */
	public void blink(int interval) {
		// Pending toggles are removed before restarting so that two schedules never run at once.
		removeCallbacks(blinker);
		lcd.setVisibility(VISIBLE);
		blinkInterval = interval;
		if (interval > 0)
			postDelayed(blinker, interval);
	}
	
	public boolean setValue(int val) {
		// Zero, negative values and values of 1000 or more are rejected and leave the text
		// unchanged. Valid values are space-padded to three characters, so 7 becomes "  7".
		if (val >0 && val < 1000) {
			if (val < 10) {
				lcd.setText("  "+String.valueOf(val));	        	
		    } else if (val < 100) {
		    	lcd.setText(" "+String.valueOf(val));
		    } else {
		    	lcd.setText(String.valueOf(val));
		    }
			return true;
		}
		return false;
	}
	
	public boolean setValue(String val) {
		// Any string of up to three characters, empty included, is accepted as is, with no
		// padding.
		if (val != null && val.length() <= 3) {
			lcd.setText(val);
			Log.i("LCD Value", "Value set to: " + val);
			invalidate();
			return true;
		}
		return false;
	}
	

}
