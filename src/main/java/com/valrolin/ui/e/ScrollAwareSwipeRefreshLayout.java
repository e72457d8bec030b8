/*
 * Filters the vertical nested-scroll amounts passed to SwipeRefreshLayout, damping the pull-down
 * while not refreshing. totalScrollY holds the deepest unconsumed pull of the gesture, and
 * onNestedPreScroll counts it back toward zero as the finger reverses. onInterceptTouchEvent
 * resets this state when a gesture starts and ends.
 */
package com.valrolin.ui.e;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

public class ScrollAwareSwipeRefreshLayout extends SwipeRefreshLayout {
    private int totalScrollY;
    int lastNestedScroll = 0;
    int lastPreScroll = 0;

    public ScrollAwareSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        int passedDy;
        // For example, dyUnconsumed -40 after -20 gives (-40 - -20) * 0.5 = -10; while refreshing
        // the full amount passes.
        if (!isRefreshing()) {
            // Pass on half of the change since the last nested scroll
            passedDy = (int) ((dyUnconsumed - lastNestedScroll) * 0.5);
        } else {
            passedDy = dyUnconsumed;
        }
        // Records a deeper pull only while pulling down and not refreshing.
        if (passedDy < 0 && !isRefreshing() && dyUnconsumed < totalScrollY) {
            this.totalScrollY = dyUnconsumed;
        }
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, passedDy);
        lastNestedScroll = dyUnconsumed;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int passedDy;
        // With a pull recorded, a further pull passes only its change since the last pre-scroll,
        // and an upward dy pays the pull back: with totalScrollY -30, dy 10 leaves -20 and dy 40
        // resets it to 0.
        if (this.totalScrollY < 0) {
            if (dy < 0) {
                this.totalScrollY = dy;
                passedDy = dy - lastPreScroll;
            } else if (dy > -this.totalScrollY) {
                this.totalScrollY = 0;
                passedDy = dy;
            } else {
                this.totalScrollY = this.totalScrollY + dy;
                passedDy = dy;
            }
        } else {
            passedDy = dy;
        }
        lastPreScroll = dy;
        super.onNestedPreScroll(target, dx, passedDy, consumed);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int currentY = (int) MotionEvent.obtain(event).getY();
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                totalScrollY = 0;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastNestedScroll = 0;
                lastPreScroll = 0;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
