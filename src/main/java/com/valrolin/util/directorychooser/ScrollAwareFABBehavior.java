/*
 * Hides and shows a FloatingActionButton as content scrolls vertically in a CoordinatorLayout,
 * handing the decision to a ScrollVisibilityListener when one is set.
 */
package com.valrolin.util.directorychooser;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior { 
    
    public interface ScrollVisibilityListener {
        
        void onShow(View view);
        
        void onHide(View view);
    }

    private ScrollVisibilityListener visibilityListener;

    public ScrollAwareFABBehavior() {
        super();
    }

    /**
     * Lets CoordinatorLayout create the behaviour from a layout attribute; both arguments are
     * ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }
    
    public void setVisibilityListener(ScrollVisibilityListener l) {
        visibilityListener = l;
    }

    /**
     * Claims every vertical nested scroll so onNestedScroll is called; other axes go to the base
     * class.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
            FloatingActionButton fab, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, fab, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab,
            View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);

        // Positive dyConsumed (scrolling down) hides a visible FAB, negative shows a hidden one,
        // and zero changes nothing; a set listener replaces the FAB's own hide and show.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            if (visibilityListener == null) {
                fab.hide();
            } else {
                visibilityListener.onHide(fab);
            }
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {
            if (visibilityListener == null) {
                fab.show();
            } else {
                visibilityListener.onShow(fab);
            }
        }
    }
}
