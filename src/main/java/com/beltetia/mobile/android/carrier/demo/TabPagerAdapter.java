package com.beltetia.mobile.android.carrier.demo;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages keep insertion order: position i returns the i-th added fragment and title.
 */
class TabPagerAdapter extends r {

    private class PageInfo {
        h fragment;
        String title;
        boolean enabled;


        PageInfo(h fragment, String title) {
            this.fragment = fragment;
            this.title = title;
            this.enabled = true;
        }
    }

    private final List<PageInfo> pages = new ArrayList<>();

    TabPagerAdapter(m fm) {
        super(fm);
    }

    // Always report pages as changed so the pager rebuilds them
    @Override
    public int a(Object object) {
        return -2;
    }

    @Override
    public h a(int position) {
        return pages.get(position).fragment;
    }

    /**
     * Pages are appended, so tab order follows the order of addPage calls.
     */
    void addPage(h f, String name) {
        pages.add(new PageInfo(f, name));
        c();
    }


    @Override
    public int b() {
        return pages.size();
    }

    @Override
    public CharSequence b(int position) {
        return pages.get(position).title;
    }

}
