/*
 * Lets a WebView take part in nested scrolling, so a parent can scroll along with it. onTouchEvent
 * works on a copy of each event. On a move it first offers the vertical distance to the parent,
 * then hands the adjusted event to WebView, then passes on what is left. nestedOffsetY sums how
 * far the parent moved this view in its window during the gesture and is added to each later
 * event, so WebView sees steady coordinates.
 */
package com.valrolin.ui.e;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NestedScrollWebView extends BaseWebView implements NestedScrollingChild {
    /**
     * Reused out-parameters for the helper; index 1 holds the vertical value.
     */
    private final int[] scrollOffset;
    private final int[] scrollConsumed;
    private int nestedOffsetY;
    /**
     * Finger Y from the previous event, in unshifted coordinates, corrected by any window shift.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollOffset = new int[2];
        scrollConsumed = new int[2];
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling is on by default; callers can switch it off through
        // setNestedScrollingEnabled.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        MotionEvent copy = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(copy);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no shift.
            nestedOffsetY = 0;
        }
        // Read before the shift below, so deltas come from raw positions.
        int rawY = (int) copy.getY();
        copy.offsetLocation(0.0f, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(copy);
                lastMotionY = rawY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example lastMotionY 500 and rawY 480 give
                // 20.
                int deltaY = lastMotionY - rawY;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent consumes 15 of 20 and moves this view up by 15,
                    // scrollOffset[1] is -15: deltaY drops to 5, lastMotionY becomes 495, and the
                    // event is shifted down 15 to match.
                    deltaY -= scrollConsumed[1];
                    lastMotionY = rawY - scrollOffset[1];
                    copy.offsetLocation(0.0f, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                handled = super.onTouchEvent(copy);
                // The remaining deltaY goes to the parent as unconsumed; any window shift it
                // causes is folded into the event and tracking state the same way.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    copy.offsetLocation(0.0f, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = super.onTouchEvent(copy);
                // Ends the nested scroll whether the gesture finished or was cancelled.
                stopNestedScroll();
                break;
            default:
                // Other actions, such as a second finger's down and up, go to WebView too.
                handled = super.onTouchEvent(copy);
                break;
        }
        return handled;
    }

    /**
     * The NestedScrollingChild methods below all delegate to the helper, which finds the
     * nested-scrolling parent and forwards the calls.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
