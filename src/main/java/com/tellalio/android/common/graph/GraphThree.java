/*
 * Draws a scrolling line chart of the last 100 points on a SurfaceView. addPoint writes the next
 * slot of a ring buffer, converting x from milliseconds to seconds, and redraws at once on the
 * calling thread through doDrawing. doDrawing locks the canvas only while the surface callbacks
 * report a live surface. doDraw places the newest point at the right edge and older points further
 * left by their time difference, scaling y between the min and max from calcMinMax.
 */
package com.tellalio.android.common.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GraphThree extends SurfaceView implements SurfaceHolder.Callback {


	SurfaceHolder holder;
	Path chartPath = new Path();
	float xzoom = 30f;

	private int width = 1;
	private int height = 1;

	public int xm = 0;
	public int xM = 100;
	public int ym = 0;
	public int yM = 100;
    static final int maxPoints = 100;
	public float[] xpoints = new float[maxPoints];
	public float[] ypoints = new float[maxPoints];
	/**
	 * Starting at 99 makes the first addPoint wrap to slot 0.
	 */
	public int pos = 99;

	private void init() {
		holder = this.getHolder();
		holder.addCallback(this);
	}

	public GraphThree(Context context) {
		super(context);
		init();
	}





	void doDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setARGB(255, 255, 255, 255);
		p.setAntiAlias(true);
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.STROKE);

		canvas.drawColor(Color.BLACK);
		int i = pos;
		float xstart = xpoints[i];

		// If all values are equal, calcMinMax widens the range, so the line runs at mid-height.
		calcMinMax();

		chartPath.reset();
		float x=width-2;
		// Example: min 60, max 80, height 200 and value 70 give 200 - 10/20*200 = 100, i.e.
		// mid-height.
		float y = height - (ypoints[i] - min)/(max-min)*height;
		chartPath.moveTo(x, y);

		// walk the ring buffer backwards from the newest point
		while (true) {
			i--;
			if (i<0)
				i += maxPoints;
			if (i == pos)
				break;
			x= xstart - xpoints[i];
			// With xzoom 30, a point 1 s older on a 300 px view sits 30*1*300/150 = 60 px left of
			// the right edge, so the width spans 5 s.
			x = xzoom*x*width/150f;
			x=width - x;
			y= height - (ypoints[i] - min)/(max-min)*height;
			chartPath.lineTo(x, y);
		}

		canvas.drawPath(chartPath , p);

	}

	float min,max;
	
	void calcMinMax() {

		// Scans all 100 slots, ending at pos. Slots never written still hold 0 and count toward
		// the range.
		max=min = ypoints[pos];
		int i = pos;    

		while (true) {
			i--;
			if (i<0)
				i += maxPoints;

			min=Math.min(min, ypoints[i]);
			max=Math.max(max, ypoints[i]);
			if ( i==pos )
				break;
		}
		// Widening a flat range by 1 each way keeps max - min nonzero for the division in doDraw.
		if (max == min) { min--; max++; }
	}
	int w = 100;
	int h = 100;
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// doDraw scales with these layout sizes.
		width = right-left;
		height = bottom-top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	public void addPoint(long x, float y){
		pos++;
		if (pos>=ypoints.length)
			pos=0;
		ypoints[pos] = y;
		xpoints[pos] = (float)x/1000;


		doDrawing();

	}


	public void doDrawing() {

		// Locking on the view keeps surfaceDestroyed from clearing the flag between the check and
		// lockCanvas.
		synchronized (this)
		{ 
			if (surfaceValid) {
				Canvas c = holder.lockCanvas();
				doDraw(c);
				holder.unlockCanvasAndPost(c);
			}
		}



	}



	boolean surfaceValid = false;

	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this)
		{
			surfaceValid = true;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this)
		{
			surfaceValid = false;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		synchronized (this)
		{
			// Redraws immediately so the new surface size shows without waiting for the next
			// point.
			w=width;h=height;doDrawing();
		}
	}

}
