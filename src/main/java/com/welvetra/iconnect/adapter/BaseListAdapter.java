/*
 * Shared base for the list adapters. It keeps its own copy of the rows and inflates the layout
 * given at construction only when no view is recycled. It then passes each row view, item and
 * position to the subclass's bind. Because a recycled view keeps whatever an earlier bind set,
 * bind must reset every view it touches. loadImage loads a URL into an ImageView with the shared
 * Glide options.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welvetra.iconnect.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器的公共部分：一行一个布局，fresh 换成新的数据并刷新
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private final int layoutId;
    /**
     * Starts empty, so getCount returns 0 until the first fresh.
     */
    private List<T> list = new ArrayList<>();

    BaseListAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /** 复制一份，调用方之后改自己的列表不会影响显示，直到再次 fresh */
    public void fresh(List<T> list) {
        this.list = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when fresh reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without attaching it; the list view attaches it.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        bind(convertView, list.get(position), position);
        return convertView;
    }

    protected abstract void bind(View view, T item, int position);

    void loadImage(ImageView imageView, String url) {
        Glide.with(context).applyDefaultRequestOptions(Config.options).load(url).into(imageView);
    }
}
