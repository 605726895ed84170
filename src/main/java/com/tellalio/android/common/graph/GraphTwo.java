/*
 * Draws a line chart from 100-slot arrays in which index 0 is the newest point. addPoint shifts
 * every value one slot older, dropping the last, stores the new point at 0 with x in seconds, and
 * invalidates so that onDraw runs later on the UI thread. onDraw draws from the right edge back
 * through points within xrange seconds, scaling y between the min and max that calcMinMax finds
 * over the last xMinMaxRange seconds.
 */
package com.tellalio.android.common.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class GraphTwo extends View{

	float max;
	float min;
	Paint p = new Paint();
	Path chartPath = new Path();
	public float xrange = 3f;
	/**
	 * This copies xrange's initial value; assigning xrange later does not change it.
	 */
	public float xMinMaxRange = xrange;
	
	private int width = 1;
	private int height = 1;

	public int xm = 0;
	public int xM = 100;
	public int ym = 0;
	public int yM = 100;
	static final int maxPoints = 100; 
	public float[] xpoints = new float[maxPoints];
	public float[] ypoints = new float[maxPoints];
	public int pos = 99;
	long lastInvalidation = 0; 
	final int repaintPeriode = 200;
	
	private void init() {

		p.setARGB(200, 255, 255, 255);
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
	}

	public GraphTwo(Context context) {
		super(context);
		init();
	}

	/*
	 * Constructor used if view is used in xml.
	 */
	public GraphTwo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public GraphTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override protected void onDraw(Canvas canvas) {
		
		int i;
		float xstart = xpoints[0];

		calcMinMax();
		
		chartPath.reset();
		float x=width-2;
		float y=height-(ypoints[0] - min)/(max-min)*height;
		
		chartPath.moveTo(x, y);
		
		// A y of 0 is treated as an empty slot and ends the line, so a real zero reading also
		// stops it.
		for(i=1;i<maxPoints && (ypoints[i] != 0); i++) {
			x= xstart - xpoints[i];
			// Example: xrange 3, width 300 and a point 1.5 s older give x = 300 - 300*1.5/3 = 150.
			x=0+width-width*x/xrange;
			y=height-(ypoints[i] - min)/(max-min)*height;
			chartPath.lineTo(x, y);
			// The first point older than xrange is still added (at x < 0) before the break, so the
			// line reaches the left edge.
			if (xstart - xpoints[i] > xrange)
				break;
		}
		
		canvas.drawPath(chartPath , p);
		
	}
	
	void calcMinMax() {
		
		max=min = ypoints[0];
		float start = xpoints[0];
		for (int i=0; i<maxPoints ; i++) {
			if ( ypoints[i] < min)
				min=ypoints[i];
			if ( ypoints[i] > max)
				max=ypoints[i];
			// As in onDraw, the first point beyond the range is included before stopping.
			if ( start - xpoints[i] > xMinMaxRange)
				break;
		}
		// Keeps max - min nonzero for the division in onDraw.
		if (max == min) { min--; max++; }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			width = right-left;
			height = bottom-top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	public void addPoint(long x, float y){

		// Overlapping arraycopy behaves as if through a temporary copy, so shifting by one slot is
		// correct.
		System.arraycopy(xpoints, 0, xpoints, 1, xpoints.length-1);
		System.arraycopy(ypoints, 0, ypoints, 1, ypoints.length-1);
		ypoints[0] = y;
		xpoints[0] = (float)x/1000;

		
		this.invalidate();
	}


	/**
	 * Does not invalidate. After clearing, onDraw's loop stops at slot 1 until more points arrive.
	 */
	public void clear() {
		for(int i=0; i< maxPoints; i++) {
			ypoints[i] = 0;
			xpoints[i] = 0;
		}
	}

}
