/*
 * Shows the user's collections on two swipeable pages, shop items first and then content, with
 * tabs tied to the ViewPager and a toolbar back arrow that finishes the activity.
 */
package com.welvetra.iconnect;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvetra.iconnect.adapter.MyPagerAdapter;
import com.welvetra.iconnect.ui.collection.ContentCollectionFragment;
import com.welvetra.iconnect.ui.collection.ShopCollectionFragment;

import java.util.ArrayList;

public class CollectionActivity extends BaseActivity {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private ViewPager viewPager;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_collection);
        initView();
    }

    private void initView() {
        fragments.add(new ShopCollectionFragment());
        fragments.add(new ContentCollectionFragment());
        viewPager = findViewById(R.id.view_pager);
        // A limit of 2 keeps both pages alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MyPagerAdapter(fragments, getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager builds tabs from the adapter. They are removed here and replaced by
        // two labelled tabs in the same order as fragments, so tab 0 stays the shop page.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.product));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.content));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.my_collect);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private TextView toolbarTitle;
}
