/*
 * Serves an ordered list of fragments to a ViewPager and carries them across saved instance state.
 * Each fragment is keyed by tagPrefix and its list index, so addFragment calls must come in the
 * same order as when the state was saved. Titles are stored in each fragment's arguments under "T"
 * and read back by getPageTitle.
 */
package com.valrolin.ui.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentPageAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final FragmentManager fragmentManager;
    private final String tagPrefix;

    public FragmentPageAdapter(FragmentManager fragmentManager, String tagPrefix) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.tagPrefix = tagPrefix;
    }

    /**
     * 添加Fragment。
     *
     * @param fragmentProvider   提供器，如果恢复保存状态成功，此提供器不会使用。
     */
    public void addFragment(Bundle savedInstanceState, FragmentProvider fragmentProvider, String title) {
        Fragment fragment = null;
        // 尝试从savedInstanceState恢复
        if (savedInstanceState != null) {
            // Keyed by the index this fragment will take, which is the current list size.
            fragment = fragmentManager.getFragment(savedInstanceState, tagPrefix + ":" + fragments.size());
        }

        if (fragment == null) {
            fragment = fragmentProvider.createFragment();

            // Only a newly created fragment gets the title; a restored one keeps the arguments it
            // had.
            if (title != null) {
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                    args.putString("T", title);
                    fragment.setArguments(args);
                } else {
                    args.putString("T", title);
                }
            }
        }
        fragments.add(fragment);

        // Tells the ViewPager the count has changed so it can show the new page.
        notifyDataSetChanged();
    }

    public void saveState(Bundle outState) {
        final int len = fragments.size();
        outState.putInt(tagPrefix + ":S", len);
        for (int i = 0; i < len; i++) {
            Fragment fragment = fragments.get(i);
            try {
                // putFragment throws if this manager does not hold the fragment; that fragment is
                // then left out, and addFragment creates a new one on restore.
                fragmentManager.putFragment(outState, tagPrefix + ":" + i, fragment);
            } catch (Exception e) {
                // IGNORE
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        Bundle args = fragment.getArguments();
        if (args != null) {
            // Null when the fragment has no arguments or no title stored.
            return args.getString("T");
        }
        return null;
    }

    public interface FragmentProvider {
        Fragment createFragment();
    }
}
