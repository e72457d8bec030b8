/*
 * Lets the stock SeekBar lay out, measure and draw as if it were horizontal, swapping width and
 * height on the way in and rotating the canvas on the way out. Touches are handled here instead
 * and map height to progress. The listener is kept here as well, so the start and end of a drag
 * can be reported.
 */
package com.valrolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the minimum at the bottom, the maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so the superclass sizes its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured with swapped specs; swapping its result back gives the upright
		// size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Turning by -90° and shifting by the height brings the sideways drawing back inside the
		// view's bounds.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/** The drawn thumb follows a progress set from code too. */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Running the size change again makes the superclass place the thumb for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * A touch at height y sets the progress from the bottom edge up; the listener hears of it as
	 * of any setProgress, and of the start and end of the drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// Example: height 220 with padding 10 at top and bottom gives a range of 200; a touch
			// at y 60 is 150 up, which is 0.75, so 75 of a max of 100. Touches past either end
			// clamp to 0 or max.
			int range = getHeight() - getPaddingTop() - getPaddingBottom();
			float fromBottom = getHeight() - getPaddingBottom() - event.getY();
			setProgress(range <= 0 ? 0 : Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / range))));
		}
		if (listener != null && action == MotionEvent.ACTION_DOWN) listener.onStartTrackingTouch(this);
		if (listener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
			listener.onStopTrackingTouch(this);
		return true;
	}

	/**
	 * The superclass keeps its listener to itself, so a copy is held here for the tracking calls.
	 */
	private OnSeekBarChangeListener listener;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}
}
