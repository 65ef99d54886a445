/*
 * Binds a NoticeItem to the item_notice row: the title, the content, the publisher name and the
 * time string as given. The image is shown only when the item has a non-empty image URL.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.NoticeItem;

/**
 * 公告列表：标题、内容、发布人、时间，有图片时显示图片
 */
public class NoticeAdapter extends BaseListAdapter<NoticeItem> {

    public NoticeAdapter(Context context) {
        super(context, R.layout.item_notice);
    }

    @Override
    protected void bind(View view, NoticeItem item, int position) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());
        ((TextView) view.findViewById(R.id.tv_admin)).setText(item.getCreateAdminName());
        ((TextView) view.findViewById(R.id.tv_time)).setText(item.getCreateTime());
        ImageView ivNotice = view.findViewById(R.id.iv_notice);
        // Null and empty URLs both count as no image; the view is hidden and no load is started.
        boolean hasImage = item.getImageUrl() != null && !item.getImageUrl().equals("");
        // Visibility is set in both directions, so a recycled row that showed an image hides it
        // for an item without one.
        ivNotice.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if (hasImage) loadImage(ivNotice, item.getImageUrl());
    }
}
