/*
 * Feeds a ViewPager with a fixed set of fragments and their tab titles, taken by position from two
 * lists that the caller supplies.
 */
package com.quavitor.findtranslator.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面：fragments 与 titles 按下标一一对应
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    /**
     * The page count comes from this list alone, so titles must have at least as many entries or
     * getPageTitle throws for the extra pages.
     */
    private List<Fragment> fragments;
    private List<String> titles;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        // Both lists are kept by reference, not copied, so the caller's later changes show up
        // here.
        this.fragments = fragments;
        this.titles = titles;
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
        return titles.get(position);
    }
}
