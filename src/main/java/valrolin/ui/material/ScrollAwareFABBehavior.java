package valrolin.ui.material;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valrolin.util.Logger;

/**
 * Hides the button when content scrolls up and shows it when content scrolls down, judged only
 * from the consumed vertical distance.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    private FootbarVisibilityListener listener;

    /**
     * Required to use this Behavior in XML
     */
    public ScrollAwareFABBehavior() {
    }

    /**
     * Required to use this Behavior in XML
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child, final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Ensure we react to vertical scrolling
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                               final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Runs on every nested scroll event, before any visibility change.
        Logger.logFormatted("dyConsumed=%d, dyUnConsumed=%d, child.getVisibility()=%s", dyConsumed, dyUnconsumed, child.getVisibility() == View.VISIBLE ? "VISIBLE" : (child.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE"));
        // A dyConsumed of zero, or a visibility already matching the direction, does nothing.
        if (dyConsumed < 0 && child.getVisibility() == View.VISIBLE) {
            // User scrolled up and the FAB is currently visible -> hide the FAB
            if (listener != null) {
                listener.onHide(child);
            } else {
                child.hide();
            }
        } else if (dyConsumed > 0 && child.getVisibility() != View.VISIBLE) {
            // User scrolled down and the FAB is currently not visible -> show the FAB
            if (listener != null) {
                listener.onShow(child);
            } else {
                child.show();
            }
        }
    }
}
