/*
 * Draws one dot per page of a ViewPager's adapter and enlarges the current page's dot with a scale
 * animation. setupWithViewPager subscribes to page changes and to adapter data changes. Each one
 * rebuilds every dot and then marks the current item. Each dot has a tag, keyed by its own id,
 * saying whether it is enlarged, so updateIndicator shrinks only dots that were grown.
 */
package com.valrolin.ui.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CirclePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private DataSetChangeObserver dataSetObserver;
    /**
     * Rebuilt by buildDots; empty when no adapter is set.
     */
    private ImageView[] dots;
    private Context context;

    /**
     * Applied to all four sides of each dot, in pixels; a change affects only dots built
     * afterwards.
     */
    private int itemMargin = 20;
    private int animDuration = 250;
    private int dotDefaultRes = PagerResources.Drawable.indicator_dot_default;
    private int dotSelectedRes = PagerResources.Drawable.indicator_dot_selected;

    public CirclePageIndicator(Context context) {
        super(context);
        this.context = context;
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    /**
     * Expects dots to be built already. The selected dot grows from 1x to 1.5x; other dots shrink
     * back only if tagged as enlarged, so after a rebuild, where all tags start false, only the
     * selected dot animates.
     */
    public void updateIndicator(int position) {
        for (int i = 0; i < dots.length; i++) {
            if (i == position) {
                dots[i].setImageResource(dotSelectedRes);
                animateDotIn(dots[i], 1f, 1.5f);
            } else if ((boolean) dots[i].getTag(dots[i].getId())) {
                dots[i].setImageResource(dotDefaultRes);
                animateDotOut(dots[i], 1.5f, 1f);
            }
        }
    }

    public void animateDotIn(View dot, float fromScale, float toScale) {
        ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // Keeps the final scale after the animation ends, since the view's own size is never
        // changed.
        animation.setFillAfter(true);
        animation.setDuration(animDuration);
        dot.startAnimation(animation);
        // Marks the dot enlarged for the next updateIndicator.
        dot.setTag(dot.getId(), true);
    }

    public void animateDotOut(View dot, float fromScale, float toScale) {
        ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setFillAfter(true);
        animation.setDuration(animDuration);
        dot.startAnimation(animation);
        dot.setTag(dot.getId(), false);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // Detaching from any earlier pager keeps its page changes from rebuilding these dots.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }

        if (viewPager != null) {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter == null) {
                // An adapter is required up front, because buildDots reads its count and the
                // pager's current item.
                throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
            }
            this.viewPager = viewPager;

            viewPager.addOnPageChangeListener(this);
            setAdapter(adapter, true);
        } else {
            // A null pager detaches everything and leaves no dots.
            this.viewPager = null;
            setAdapter(null, true);
        }
    }

    private void setAdapter(PagerAdapter adapter, boolean inBuildDots) {
        // Moves the data-set observer from the old adapter to the new one, so later adapter
        // changes rebuild the dots; with inBuildDots false no observer is registered, but the dots
        // are still rebuilt.
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (inBuildDots && adapter != null) {
            if (dataSetObserver == null) {
                dataSetObserver = new DataSetChangeObserver();
            }
            adapter.registerDataSetObserver(dataSetObserver);
        }
        buildDots();
    }

    private void buildDots() {
        removeAllViews();

        // With no adapter, dots becomes an empty array so updateIndicator loops zero times.
        if (adapter == null) {
            dots = new ImageView[0];
            return;
        }

        int dotsCount = adapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = itemMargin;
            params.bottomMargin = itemMargin;
            params.leftMargin = itemMargin;
            params.rightMargin = itemMargin;
            params.gravity = Gravity.CENTER;
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(dotDefaultRes);
            dots[i].setTag(dots[i].getId(), false);
            addView(dots[i]);
        }

        // Needs viewPager to be set whenever an adapter is, as setupWithViewPager ensures.
        updateIndicator(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Replaces every dot with a fresh one, so the new page's dot is the only one that
        // animates.
        buildDots();
    }

    private class DataSetChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            buildDots();
        }

        @Override
        public void onInvalidated() {
            buildDots();
        }
    }
}
