/*
 * Pages a list of prepared ImageViews. instantiateItem adds the view for a position to the
 * container and returns that same view as the page key. destroyItem removes that view again.
 */
package com.welvetra.iconnect.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * 轮播图：每页一张图片。调用方每次刷新都清空并重填同一个列表再设新的适配器，
 * 所以这里复制一份，旧适配器的页数不随之改变
 */
public class MyViewPagerAdapter extends PagerAdapter {

    private final ArrayList<ImageView> images;

    public MyViewPagerAdapter(ArrayList<ImageView> images) {
        this.images = new ArrayList<>(images);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key and the page are the same object, because instantiateItem returns the view
        // itself.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = images.get(position);
        // A view can have only one parent, so destroyItem must have removed this view before it is
        // added again.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removing the view here lets a later instantiateItem for the same position add it again.
        container.removeView((View) object);
    }
}
