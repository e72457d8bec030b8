/*
 * Subclasses get one direction per fling instead of raw events, and the fling's speed is ignored.
 */
package com.valrolin.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into the way it went: the larger of its two movements decides between
 * left/right and up/down.
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	public enum Direction {
		up, down, left, right
	}

	/**
	 * Returns whether the swipe was used.
	 */
	public abstract boolean onSwipe(Direction direction);

	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		// Either event can be null, and then the fling is reported as not used.
		if (start == null || end == null)
			return false;
		float dx = end.getX() - start.getX();
		float dy = end.getY() - start.getY();
		Direction direction;
		// dx -120 with dy 30 gives left; when both sizes are equal, including no movement at all,
		// dy decides, and a dy of 0 gives up.
		if (Math.abs(dx) > Math.abs(dy))
			direction = dx > 0 ? Direction.right : Direction.left;
		else
			direction = dy > 0 ? Direction.down : Direction.up;
		return onSwipe(direction);
	}
}
