/*
 * Backs a ViewPager with views the caller builds: list order is page order, and each view is its
 * own page key. addItem and removeItem change the list and tell the pager, which then asks
 * getItemPosition where each shown page went.
 */
package com.valrolin.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a list of ready-made views, one page each.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<View>();

    public void addItem(View view) {
        views.add(view);
        notifyDataSetChanged();
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        views.remove(position);
        notifyDataSetChanged();
    }

    public View getItemView(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = views.indexOf(object);
        // POSITION_NONE makes the pager destroy a page whose view was removed; views that remain
        // report their new index.
        return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view that is still attached, for example one not yet removed by destroyItem, is not
        // added a second time.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
