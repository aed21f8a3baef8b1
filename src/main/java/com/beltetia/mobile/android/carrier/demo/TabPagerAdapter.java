/*
 * Keeps an ordered list of fragment and title pairs for a view pager. addFragment appends a page
 * and notifies the pager; getItem, getCount and getPageTitle read from the same list by position.
 * Returning POSITION_NONE makes the pager re-add its pages on each notify.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter extends FragmentPagerAdapter {

    private class PageInfo {
        Fragment fragment;
        String title;
        boolean enabled;


        PageInfo(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
            this.enabled = true;
        }
    }

    /**
     * A page's index in this list is its tab position.
     */
    private final List<PageInfo> pages = new ArrayList<>();

    TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Always report pages as changed so the pager rebuilds them
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating one; FragmentPagerAdapter asks only
        // when it holds no fragment for that position.
        return pages.get(position).fragment;
    }

    /**
     * Pages are appended, so tab order follows the order of addFragment calls.
     */
    void addFragment(Fragment f, String name) {
        pages.add(new PageInfo(f, name));
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be within 0 to getCount() - 1, or ArrayList.get throws.
        return pages.get(position).title;
    }

}
