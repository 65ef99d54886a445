/*
 * Serves a fixed list of fragments to a ViewPager by position, one fragment per page.
 */
package com.welvetra.iconnect.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 每页一个 Fragment；标签由调用方自己加（removeAllTabs 后 addTab）
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public MyPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
        // With this behavior only the fragment on screen reaches RESUMED; the others stop at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The caller's list is kept as is, so any change to it needs notifyDataSetChanged before
        // the pager sees it.
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
