/*
 * Shows a set of live page views as a horizontal strip of thumbnails and animates between the open
 * page and that strip. pageViews and the PreviewPagerAdapter items are kept in step, so index i in
 * one is index i in the other, and currentPosition indexes both; addPage and removePage always
 * change the two together. show or showAnimated must run before collapse, removePage or
 * updatePadding, because it builds the container and ViewPager they read. On API 19 and above
 * expandedImage is laid over the page and a ChangeBounds transition moves it between the page's
 * bounds and the thumbnail's bounds; older versions swap views without animation.
 */
package com.valrolin.ui.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolin.ui.PreviewPagerAdapter;
import com.valrolin.ui.e.BaseWebView;
import com.valrolin.util.ViewUtils;

import java.util.ArrayList;

public class MultiPagePreviewManager implements View.OnClickListener {

    /**
     * Hooks the host supplies: createPage builds the view for addPage, onPageRemoved gets a view
     * already taken out plus its old index, onPageChanged gets the chosen page, page count and
     * position from showPage and collapse, and canRemovePage is asked only when the sole remaining
     * page is to be removed.
     */
    public interface PreviewCallback {

        View createPage();

        void onPageRemoved(View view, int index);

        void onPageChanged(View view, int pageCount, int position);

        boolean canRemovePage(View view);
    }

    private static final int DEFAULT_LAYOUT_ID = R.layout.default_multi_page_preview_manager;

    /**
     * layoutId is inflated once as the expanded container; the two button ids are matched against
     * clicked view ids in onClick to tell the add and remove buttons from a thumbnail tap.
     */
    private int layoutId = DEFAULT_LAYOUT_ID;
    private int addButtonId = R.id.btn_add;
    private int removeButtonId = R.id.btn_remove;

    private Activity activity;
    private LayoutInflater layoutInflater;
    private ViewGroup parentContainer;

    private PreviewPagerAdapter pagerAdapter;
    private PreviewCallback callback;
    private ViewGroup container;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ImageView expandedImage;
    private TextView titleView;
    private int currentPosition;

    private ArrayList<View> pageViews = new ArrayList<View>();

    public MultiPagePreviewManager(Activity activity,
            ViewGroup viewContainer, View firstPage, PreviewCallback callback) {
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        parentContainer = viewContainer;
        pageViews.add(firstPage);
        pagerAdapter = new PreviewPagerAdapter();
        currentPosition = 0;
        pagerAdapter.addItem(createPreviewItem());

        this.callback = callback;
    }

    public int indexOfView(WebView webView) {
        return pageViews.indexOf(webView);
    }

    public void showPage(BaseWebView webView) {
        int index = indexOfView(webView);
        // An unknown view changes nothing, and the pager is moved only once showAnimated has built
        // it.
        if (index != -1) {
            currentPosition = index;
            if (viewPager != null) {
                viewPager.setCurrentItem(index);
            }
            if (callback != null) {
                callback.onPageChanged(webView, pageViews.size(), currentPosition);
            }
        }
    }

    /**
     * Drops every reference, including the page list itself; the other methods dereference these
     * fields, so the manager cannot be used after this call.
     */
    public void release() {
        callback = null;
        pagerAdapter = null;
        pageViews.clear();
        pageViews = null;

        parentContainer = null;
        layoutInflater = null;
        activity = null;
    }

    /**
     * The image and remove button of each item are tagged with the item's root view, so one shared
     * onClick can ask the adapter for the item's position from the tag.
     */
    private View createPreviewItem() {
        ViewGroup previewItem = (ViewGroup) layoutInflater.inflate(R.layout.default_preview_item, null);
        int[] ids = new int[] { R.id.img_item, R.id.btn_remove };
        for (int id : ids) {
            View view = previewItem.findViewById(id);
            view.setTag(previewItem);
            view.setOnClickListener(this);
        }
        return previewItem;
    }

    public void show() {
        showAnimated(null);
    }

    public void showAnimated(final Runnable onComplete) {
        // The expanded UI is inflated only on the first call and kept in container, so later calls
        // re-attach the same views.
        if (container == null) {
            container = (ViewGroup) layoutInflater.inflate(layoutId,
                    parentContainer, false);
            container.setOnClickListener(this);

            viewPager = (ViewPager) container.findViewById(R.id.viewpager);
            updatePadding();

            expandedImage = (ImageView) container.findViewById(R.id.img_expended);

            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            // Runs after updatePadding, which set a zero margin, so the first build ends with a 15
            // dp gap, e.g. 30 px at density 2.0.
            viewPager.setPageMargin((int) (15 * ViewUtils
                    .getDensity(activity)));
            viewPager.setClipChildren(false);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int pos) {
                    updateTitle(pos);
                }
            });

            pageIndicator = (CirclePageIndicator) container.findViewById(R.id.tab_manager_tabs);
            pageIndicator.setupWithViewPager(viewPager);
            container.findViewById(R.id.btn_add).setOnClickListener(this);

            titleView = (TextView)container.findViewById(R.id.title);
        }

        // The page is captured and the overlay placed on its on-screen rectangle before the
        // container replaces it, so the animation starts where the page was; the capture also
        // refreshes the current thumbnail.
        Bitmap eImage = captureExpandedImage(true);
        expandedImage.setVisibility(View.VISIBLE);

        ImageView previewItemView = (ImageView) pagerAdapter.getItemView(currentPosition)
                .findViewById(R.id.img_item);
        previewItemView.setImageBitmap(eImage);
        updateTitle(currentPosition);
        viewPager.setCurrentItem(currentPosition, false);

        parentContainer.removeAllViews();
        parentContainer.addView(container);
        parentContainer.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= 19) { // transition is supported on API19+
            // Posting waits for the container's layout, so the transition records the page-sized
            // start bounds before layoutExpandedImage moves the overlay onto the thumbnail.
            viewPager.post(new Runnable() {

                @Override
                @SuppressLint("NewApi")
                public void run() {
                    ChangeBounds transition = new ChangeBounds();
                    transition.addListener(new Transition.TransitionListener() {

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            // Once the overlay reaches the thumbnail it is hidden; onComplete is
                            // posted so it runs after this callback returns.
                            expandedImage.setVisibility(View.GONE);
                            if (onComplete != null) {
                                parentContainer.post(onComplete);
                            }
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {

                        }

                        @Override
                        public void onTransitionPause(Transition transition) {

                        }

                        @Override
                        public void onTransitionResume(Transition transition) {

                        }

                        @Override
                        public void onTransitionStart(Transition transition) {

                        }
                    });
                    TransitionManager.beginDelayedTransition(container,
                            transition);
                    layoutExpandedImage();
                }

            });
        } else {
            // Without transitions the overlay is moved and hidden at once, and onComplete is still
            // posted, keeping the same order on every API level.
            layoutExpandedImage();
            expandedImage.setVisibility(View.GONE);
            if (onComplete != null) {
                parentContainer.post(onComplete);
            }
        }

    }

    /**
     * Only WebView pages supply a title; for any other page the previous text stays.
     */
    private void updateTitle(int position) {
        View pageView = pageViews.get(position);
        if(pageView instanceof WebView) {
            titleView.setText(((WebView)pageView).getTitle());
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Takes the page the user settled on from the pager, reports it, then grows the overlay from
     * thumbnail size to page size before the container is removed.
     */
    public void collapse() {
        currentPosition = viewPager.getCurrentItem();
        View pageView = pageViews.get(currentPosition);
        if (callback != null) {
            callback.onPageChanged(pageView, pageViews.size(), currentPosition);
        }

        if (Build.VERSION.SDK_INT >= 19) { // transition is supported on API19+
            ViewGroup selectedItemView = (ViewGroup) pagerAdapter.getItemView(currentPosition);
            ImageView previewItemView = (ImageView) selectedItemView
                    .findViewById(R.id.img_item);
            expandedImage.setImageDrawable(previewItemView.getDrawable());
            expandedImage.setVisibility(View.VISIBLE);

            viewPager.post(new Runnable() {

                @Override
                @SuppressLint("NewApi")
                public void run() {
                    ChangeBounds transition = new ChangeBounds();
                    transition.addListener(new Transition.TransitionListener() {

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            hideContainer();
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {

                        }

                        @Override
                        public void onTransitionPause(Transition transition) {

                        }

                        @Override
                        public void onTransitionResume(Transition transition) {

                        }

                        @Override
                        public void onTransitionStart(Transition transition) {

                        }
                    });
                    TransitionManager.beginDelayedTransition(container,
                            transition);
                    // With false it only sizes and places the overlay at the page bounds, which is
                    // the change ChangeBounds animates; the returned bitmap is not used.
                    captureExpandedImage(false);
                }

            });
        } else {
            hideContainer();
        }
    }

    /**
     * Sizes the overlay to the current page's visible width with height capped at that width,
     * placed at the page's top. E.g. a visible rectangle from (0,210) to (1080,1920) gives 1080 by
     * min(1080,1710) = 1080, and a window frame top of 75 gives a top margin of 135. With
     * alreadyRemoved true it also recaptures the page and loads a capture into the overlay.
     */
    private Bitmap captureExpandedImage(boolean alreadyRemoved) {
        Bitmap image = captureView(pageViews.get(currentPosition));
        Rect globalVisibleRect = new Rect();
        View pageView = pageViews.get(currentPosition);
        pageView.getGlobalVisibleRect(globalVisibleRect);
        int imageWidth = globalVisibleRect.width();
        int imageHeight = imageWidth < globalVisibleRect.height() ? imageWidth
                : globalVisibleRect.height();
        if (alreadyRemoved) {
            image = ViewUtils.captureDrawingCache(
                    pageViews.get(currentPosition), 0, 0, imageWidth,
                    imageHeight);
            expandedImage.setImageBitmap(captureView(pageView));
        }

        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(visibleFrame);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) expandedImage
                .getLayoutParams();
        // Centering is cleared so the top margin applies; before API 17 there is no removeRule,
        // and addRule with 0 clears the rule instead.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }
        // The global rectangle is in screen coordinates, so the window frame top is subtracted to
        // get an offset inside the window.
        layoutParams.topMargin = globalVisibleRect.top - visibleFrame.top;
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        expandedImage.setLayoutParams(layoutParams);
        return image;
    }

    private void layoutExpandedImage() {
        ViewGroup selectedItemView = (ViewGroup) pagerAdapter.getItemView(currentPosition);
        View previewItemView = selectedItemView
                .findViewById(R.id.img_item);

        Rect globalVisibleRect = new Rect();
        previewItemView.getGlobalVisibleRect(globalVisibleRect);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expandedImage
                .getLayoutParams();
        // RelativeLayout.TRUE centers the image again. The height set in
        // captureExpandedImage is kept.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.topMargin = 0;
        params.width = globalVisibleRect.width();
        expandedImage.setLayoutParams(params);
        container.invalidate();
    }

    /**
     * The container stays in its field, so the next showAnimated re-attaches it without inflating
     * again.
     */
    private void hideContainer() {
        parentContainer.removeAllViews();
        parentContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            return;
        }

        int vid = v.getId();
        if (vid == addButtonId) {
            if (callback != null) {
                addPage();
                collapse();
            }
        } else if (vid == removeButtonId) {
            // The remove button removes its own item, found through the tag, and leaves the strip
            // open.
            if (pageViews.size() != 0) {
                Object previewItemView = v.getTag();
                int pos = pagerAdapter.getItemPosition(previewItemView);
                removePage(pos, false);
            }
        } else {
            // The only other listened view is a thumbnail image: tapping the centred one opens it,
            // tapping a side one scrolls it to the centre, and a tag the adapter cannot place (-1)
            // also collapses.
            Object previewItemView = v.getTag();
            int pos = pagerAdapter.getItemPosition(previewItemView);
            if (pos != -1) {
                if (pos == viewPager.getCurrentItem()) {
                    collapse();
                } else {
                    viewPager.setCurrentItem(pos, true);
                }
            } else {
                collapse();
            }
        }
    }

    /**
     * Removes position from both lists at the same index so they stay aligned, reports it, and
     * re-reads currentPosition from the pager, which must already exist. When the sole page
     * (position 0 of 1) is targeted and canRemovePage returns true, nothing is removed and the
     * strip just collapses.
     */
    public void removePage(int position, boolean collapse) {
        if (position == 0 && pageViews.size() == 1) {
            if (callback != null && callback.canRemovePage(pageViews.get(position))) {
                collapse();
                return;
            }
        }

        pagerAdapter.removeItem(position);
        View removedView = pageViews.remove(position);
        if (callback != null) {
            callback.onPageRemoved(removedView, position);
        }
        currentPosition = viewPager.getCurrentItem();
        if (collapse) {
            collapse();
        }
    }

    /**
     * Size comes from the given view's visible rectangle with height capped at width: 1080x600
     * stays 1080x600, while 1080x1710 becomes 1080x1080. The pixels are drawn from the page at
     * currentPosition, and every call in this class passes that page.
     */
    public Bitmap captureView(View view) {
        Rect globalVisibleRect = new Rect();
        view.getGlobalVisibleRect(globalVisibleRect);
        int imageWidth = globalVisibleRect.width();
        int imageHeight = imageWidth < globalVisibleRect.height() ? imageWidth
                : globalVisibleRect.height();
        return ViewUtils.captureDrawingCache(pageViews.get(currentPosition), 0, 0,
                imageWidth, imageHeight);
    }

    /**
     * The outgoing page is snapshotted into its thumbnail while currentPosition still points at
     * it; the new page's index is the adapter count before its item is added, e.g. 2 pages give
     * index 2 and a count of 3. callback must be non-null.
     */
    public View addPage() {
        Bitmap previewImage = captureView(pageViews.get(currentPosition));
        ViewGroup selectedItemView = (ViewGroup) pagerAdapter.getItemView(currentPosition);
        ImageView previewItemView = (ImageView) selectedItemView
                .findViewById(R.id.img_item);
        previewItemView.setImageBitmap(previewImage);

        View newView = callback.createPage();
        pageViews.add(newView);
        currentPosition = pagerAdapter.getCount();
        pagerAdapter.addItem(createPreviewItem());

        if (viewPager != null) {
            viewPager.setCurrentItem(currentPosition, false);
        }
        return newView;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (viewPager != null) {
            updatePadding();
            viewPager.post(new Runnable() {

                @Override
                public void run() {
                    // After padding is recomputed for the new width, the pager is reset to the
                    // first item on the next frame; currentPosition is left for collapse to read.
                    viewPager.setCurrentItem(0);
                    viewPager.invalidate();
                }
            });
        }
    }

    /**
     * Pads both sides so one item of preivew_item_width plus preivew_item_space sits centred and
     * neighbours show in the padding, which clipToPadding false lets draw. E.g. width 1080 with
     * item 600 and space 40 gives (1080 - 600 - 40) / 2 = 220 px per side.
     */
    public void updatePadding() {
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        Resources resources = activity.getResources();
        int itemWidth = (int) resources.getDimension(R.dimen.preivew_item_width);
        int itemSpace = (int) resources.getDimension(R.dimen.preivew_item_space);
        int padding = (displayMetrics.widthPixels - itemWidth - itemSpace) / 2;
        viewPager.setPadding(padding, 0, padding, 0);
    }
}
