/*
 * Slides a CoordinatorLayout child off the bottom while nested vertical scrolling moves content
 * up, and slides it back when scrolling reverses. onNestedPreScroll adds each dy to scrollOffset
 * and resets it whenever the direction flips. Once the offset passes the child's height the child
 * is hidden; any negative offset shows it. With snapEnabled, the choice is only recorded in hiding
 * or showing and applied in onStopNestedScroll. hide and show run 200 ms translationY animations
 * whose listeners clear those flags, and a cancelled animation starts the opposite one.
 */
package valrolin.ui.material;

import android.animation.Animator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class FootbarBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * True while a show animation runs or, when snapping, while a show is pending; it stops each
     * scroll event from restarting it.
     */
    protected boolean showing;
    /**
     * True while a hide animation runs or, when snapping, while a hide is pending.
     */
    protected boolean hiding;
    protected boolean snapEnabled;
    /**
     * Sum of dy since the last direction change or snap stop; positive means content moved up.
     */
    protected int scrollOffset;

    /*
        (hiddenTranslation > 0) -> hidden view is translated by hiddenTranslation
        (hiddenTranslation < 0) -> hidden view is translated by its height, then set to GONE
    */
    public float hiddenTranslation = -1.0f;

    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    private FootbarVisibilityListener listener;

    public FootbarBehavior() {
        super();
    }

    // Required for xml inflating
    public FootbarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FootbarVisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Exact equality, so an axes mask that also includes horizontal returns false.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Ensure we react to vertical scrolling
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    // Applies a pending hide or show when snapping is enabled
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        if (snapEnabled) {
            if (hiding) {
                hide(child);
                if (listener != null) {
                    listener.onHide(child);
                }
            } else if (showing) {
                show(child);
                if (listener != null) {
                    listener.onShow(child);
                }
            }
            // Reset so the next gesture counts from zero.
            scrollOffset = 0;
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // A sign mismatch means the direction reversed. Cancelling fires onAnimationCancel, which
        // starts the opposite animation, e.g. cancelling a hide brings the view back.
        if ((dy > 0 && scrollOffset < 0) || (dy < 0 && scrollOffset > 0)) {
            child.animate().cancel();
            scrollOffset = 0;
            onScrollDirectionChanged();
        }

        scrollOffset += dy;

        // Example: height 56 and dy 20, 20, 20 give offsets 20, 40 and 60, so the hide triggers on
        // the third event only.
        if (scrollOffset > child.getHeight() && child.getVisibility() == View.VISIBLE && !hiding) {
            // Scrolling down and first time
            if (snapEnabled) {
                hiding = true;
            } else {
                hide(child);
                if (listener != null) {
                    listener.onHide(child);
                }
            }
        } else if (scrollOffset < 0 && !showing) {
            // Scrolling up and first time
            if (snapEnabled) {
                showing = true;
            } else {
                show(child);
                if (listener != null) {
                    listener.onShow(child);
                }
            }
        }
    }

    /**
     * Hook for subclasses, called after the offset is reset on a direction change.
     */
    protected void onScrollDirectionChanged() {

    }

    protected void hide(final View view) {
        hiding = true;
        // Zero or negative values translate by the view's height; only negative values also set
        // GONE at the end.
        ViewPropertyAnimator animator = view.animate()
                .translationY(hiddenTranslation > 0 ? hiddenTranslation : view.getHeight())
                .setInterpolator(interpolator).setDuration(200);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hiding = false;
                if (hiddenTranslation < 0 ) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled hide turns into a show unless a show is already running.
                hiding = false;
                if (!showing) {
                    show(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    protected void show(final View view) {
        showing = true;
        ViewPropertyAnimator animator = view.animate().translationY(0)
                .setInterpolator(interpolator).setDuration(200);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Makes a GONE view visible before it slides in.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Mirrors hide: a cancelled show turns into a hide unless one is already running.
                showing = false;
                if (!hiding) {
                    hide(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
}
