/*
 * Turns a stock SeekBar upright by swapping width and height when measuring and sizing, and
 * rotating the canvas before the superclass draws. Touches are mapped to progress here instead. A
 * press, a drag or a release each set progress from the touch's height, but only the release
 * queues the value through the InputHandler given at construction, so a drag sends one command.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * An upright SeekBar, its maximum at the top. When the user lets go of it, its progress is queued
 * as SET_PWR.
 */
public class VerticalSeekBar extends SeekBar {

	InputHandler handler;

	public VerticalSeekBar(Context context, InputHandler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass gets the sizes swapped, so it lays its track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// The rotation of -90 degrees moves the drawing above the origin; shifting by the height
		// brings it back into view, with the minimum at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Example: max 100, height 200, touch at y 50 gives round(100 * 0.75) = 75.
				setProgress(Math.round(getMax() * (1 - event.getY() / getHeight())));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				if (event.getAction() == MotionEvent.ACTION_UP)
					handler.addCommand("SET_PWR", "" + getProgress());
				break;
		}
		return true;
	}
}
