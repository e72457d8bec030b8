/*
 * Horizontal scroll view with two pages, each as wide as the view; the current page decides which
 * layout gets touches, mainLayout on page 0 and subLayout on page 1. Inflation adds a next arrow
 * to mainLayout and a previous arrow to subLayout, and each arrow's id is the page its click goes
 * to. Touches are forwarded to the current layout rather than scrolling the view. Page changes
 * come from scrollToPage, which animates and notifies the main layout's OffsetListener and the
 * ScrollListener, and from setMode, which jumps without either.
 */
package com.valrolin.ui.slider;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrolin.ui.R;
import com.valrolin.util.Reflect;

public class SlidingScrollView extends HorizontalScrollView implements View.OnClickListener {
    /**
     * Told the new page index each time scrollToPage runs unlocked.
     */
    public static interface ScrollListener {
        abstract void onPageChanged(int page);
    }

    public int buttonWidth;
    private ScrollListener scrollListener;
    private boolean buttonsClickable;
    private Context context;
    private ViewGroup mainLayout;
    private int height;
    private ImageView nextButton;
    private ViewGroup subLayout;
    private ImageView prevButton;
    protected int pageWidth;
    /**
     * Cleared 300 ms after each scrollToPage; while true, touches are not forwarded and a release
     * snaps to the nearer page.
     */
    public boolean animating;
    /**
     * Set only when the reflective animation starts; until the delayed reset, scrollToPage ignores
     * calls.
     */
    protected boolean scrollLocked;

    /**
     * Static, so every instance shares the current page and isAtStart can read it without one; 0
     * is the first page.
     */
    private static int mode;

    private Handler handler;
    private GestureDetector gestureDetector;

    public SlidingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public void setSliderButtonClickable(boolean clickable) {
        this.buttonsClickable = clickable;
        // Before inflation the buttons do not exist, so only the flag is stored and
        // onFinishInflate applies it.
        if ((nextButton != null) & (prevButton != null)) {
            if (clickable) {
                nextButton.setOnClickListener(this);
                prevButton.setOnClickListener(this);
            } else {
                nextButton.setOnClickListener(null);
                prevButton.setOnClickListener(null);
            }
        }
    }

    public void setOnScrollViewListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public int getMode() {
        return mode;
    }
    
    public static boolean isAtStart(){
    	return mode == 0;
    }

    /**
     * Jumps without animation and without notifying either listener.
     */
    public void setMode(int mode) {
        this.mode = mode;
        scrollTo(pageWidth * mode, 0);
    }

    @Override
    protected void onFinishInflate() {
        mainLayout = (RelativeLayout) findViewWithTag("hscroll_layout_main");
        nextButton = new ImageView(context);
        nextButton.setId(1);
        nextButton.setImageResource(R.drawable.ic_action_next_item);
        // The width is only known once layout has run, so it is read later; read too early it
        // would be 0.
        nextButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    buttonWidth = nextButton.getWidth();
                } catch (Exception e) {
                }
            }
        }, 2000);

        int marginB = height / 4;
        RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        nextButtonParams.setMargins(0, 0, 0, marginB);
        mainLayout.addView(nextButton, nextButtonParams);

        subLayout = (RelativeLayout) findViewWithTag("hscroll_layout_sub");
        prevButton = new ImageView(context);
        // As with nextButton, this id doubles as the page index that onClick scrolls to, so a
        // click here goes to page 0.
        prevButton.setId(0);
        prevButton.setImageResource(R.drawable.ic_action_previous_item);
        RelativeLayout.LayoutParams prevButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prevButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        prevButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        prevButtonParams.setMargins(0, 0, 0, marginB);
        subLayout.addView(prevButton, prevButtonParams);

        if (buttonsClickable) {
            nextButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);
        }

        super.onFinishInflate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        // Only single-pointer events get gesture and snap handling; multi-touch goes straight to
        // forwarding.
        if (ev.getPointerCount() == 1) {
            if (gestureDetector.onTouchEvent(ev)){
                return true;
            }else{
                if (action == MotionEvent.ACTION_UP && animating) {
                    // Snaps to the nearer page: with pageWidth 1000, a release at scrollX 499 goes
                    // to page 0 and at 500 to page 1.
                    if (getScrollX() < pageWidth / 2)
                        scrollToPage(0);
                    else
                        scrollToPage(1);
                    return true;
                }
            }
        }

        // super.dispatchTouchEvent is never called, so dragging does not scroll this view itself;
        // if forwarding throws, or while animating, the event is consumed anyway.
        if (!animating) {
            try {
            	return mode == 0 ? mainLayout.dispatchTouchEvent(ev) : subLayout.dispatchTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void scrollToPage(final int mode) {
        if (!scrollLocked) {
            this.mode = mode;

            // The main layout receives offset 0 for page 0 and 176 for page 1.
            if (mainLayout instanceof OffsetListener)
                ((OffsetListener)mainLayout).onOffsetChanged(176 * mode);
            if (Build.VERSION.SDK_INT < 14) { // on platforms below API 14
                smoothScrollTo(pageWidth * mode, 0);
            } else {
                int start = getScrollX();
                long duration = 300;
                try {
                    // Duration scales with distance, 300 ms for a full page: pageWidth 1000,
                    // scrollX 400 and page 1 give 300*600/1000 = 180 ms; with pageWidth 0 the
                    // division throws and 300 ms stays.
                    duration = (long) ((300L * Math.abs(pageWidth * mode - start)) / pageWidth);
                } catch (Exception e) {
                }

                // ObjectAnimator is reached by reflection; if any step fails, smoothScrollTo is
                // used and the scroll is not locked.
                try {
                    @SuppressWarnings("unchecked")
                    Object animator = Reflect.invokeStaticMethod("android.animation.ObjectAnimator", "ofInt", new Class[]{Object.class, String.class, int[].class}, new Object[]{this, "scrollX", new int[]{start, pageWidth * mode}});
                    Reflect.invokeMethodWithArgs(animator, "setDuration", new Class[]{long.class}, new Object[]{duration});
                    Reflect.invokeMethod(animator, "start");
                    scrollLocked = true;
                } catch (Exception e) {
                    smoothScrollTo(pageWidth * mode, 0);
                }
            }
            // The reset runs after 300 ms whether or not an animation started.
            this.mainLayout.postDelayed(new Runnable() {
                public void run() {
                    animating = false;
                    scrollLocked = false;
                }
            }, 300);
            // The listener hears of the new page at once, before the scroll finishes.
            if (scrollListener != null)
                scrollListener.onPageChanged(mode);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A page is as wide as the view. The scroll is posted so it runs after the size change
        // has been applied. It restores the current page's position.
        pageWidth = w;
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollTo(mode == 0 ? 0 : pageWidth, 0);
            }
        });
    }

    /**
     * Uses the same OffsetListener callback as the page offsets sent by scrollToPage.
     */
    public void setDim(int alpha) {
        if (mainLayout instanceof OffsetListener)
            ((OffsetListener)mainLayout).onOffsetChanged(alpha);
    }

    @Override
    public void onClick(View view) {
        scrollToPage(view.getId());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // On page 1, a jump to scroll 0 from beyond 100 px (e.g. 900 to 0) is undone by scrolling
        // back to page 1.
        if (mode == 1 && l == 0 && oldl > 100)
            scrollToPage(mode);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
