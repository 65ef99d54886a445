/*
 * Binds a ContentItem to the item_content cell: an image loaded by URL through the shared loader,
 * then the title and description.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.ContentItem;

/**
 * 内容格子：图片、标题、简介
 */
public class ContentAdapter extends BaseListAdapter<ContentItem> {

    public ContentAdapter(Context context) {
        super(context, R.layout.item_content);
    }

    @Override
    protected void bind(View view, ContentItem item, int position) {
        // Each bind loads this item's image into the recycled view, replacing the image of the row
        // it showed before.
        loadImage(view.findViewById(R.id.iv_image), item.getImageUrl());
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_description)).setText(item.getDescription());
    }
}
