/*
 * Draws up to 100 points as dots, stored in parallel arrays that addPoint fills as a ring. x
 * values wrap modulo the view width. onDraw draws all 100 slots, so unwritten slots appear at
 * (0,0). addPoint does not invalidate the view, so a redraw needs a separate invalidate call.
 */
package com.tellalio.android.common.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GraphOne extends View{

	public int xm = 0;
	public int xM = 100;
	public int ym = 0;
	public int yM = 100;
	public int[] xpoints = new int[100];
	public int[] ypoints = new int[100];
	public int pos = 0;

	private void init() {

	}

	public GraphOne(Context context) {
		super(context);
		init();
	}

	/*
	 * Constructor used if view is used in xml.
	 */
	public GraphOne(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public GraphOne(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setARGB(255, 255, 0, 10);
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		
		canvas.drawColor(100);
		for (int i = 0; i < xpoints.length; i++)
			canvas.drawPoint(xpoints[i], ypoints[i], p);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	public void addPoint(int x, int y){

		int w = this.getWidth();
		
		// Before layout the width is 0, so points are dropped; this also avoids a modulo by zero.
		if (w==0)
			return;
		
		ypoints[pos] = y;
		// For example, width 480 and x 1000 give 1000 % 480 = 40.
		xpoints[pos] = x % w;
		
		pos++;
		// After the 100th point, pos wraps to 0 and the oldest slot is overwritten.
		if (pos>=ypoints.length)
			pos = 0;
	}

}
