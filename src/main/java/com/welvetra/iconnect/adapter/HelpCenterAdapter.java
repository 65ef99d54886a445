/*
 * Binds each HelpCenter category to a row with a name, a toggle and a detail container. A click on
 * the toggle passes the row position to the listener set by setOnShowClickListener; the adapter
 * never changes status itself. While status is 1, the container gets one inflated row per
 * HelpDetail, and tapping one opens WebActivity with that entry's URL and title.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.WebActivity;
import com.welvetra.iconnect.bean.HelpCenter;
import com.welvetra.iconnect.bean.HelpDetail;
import com.welvetra.iconnect.utils.AppUtils;

import java.util.Date;

/**
 * 帮助中心：每个分类一行，展开（status 1）时列出它的条目，点条目打开网页
 */
public class HelpCenterAdapter extends BaseListAdapter<HelpCenter> {

    public interface OnShowClickListener {
        void onShowClick(int position);
    }

    private OnShowClickListener onShowClickListener;

    public HelpCenterAdapter(Context context) {
        super(context, R.layout.item_help_center);
    }

    public void setOnShowClickListener(OnShowClickListener onShowClickListener) {
        this.onShowClickListener = onShowClickListener;
    }

    @Override
    protected void bind(View view, HelpCenter item, int position) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
        TextView tvShow = view.findViewById(R.id.tv_show);
        // Status 0 hides the toggle. Status 1 labels it help_close, and any other status labels it
        // help_open.
        tvShow.setVisibility(item.getStatus() == 0 ? View.GONE : View.VISIBLE);
        tvShow.setText(item.getStatus() == 1 ? R.string.help_close : R.string.help_open);
        tvShow.setOnClickListener(v -> onShowClickListener.onShowClick(position));
        LinearLayout llDetail = view.findViewById(R.id.ll_detail);
        // A recycled row still holds the detail rows of its last bind, so the container is emptied
        // before it is refilled.
        llDetail.removeAllViews();
        // A category with any status other than 1 stops here and is left with an empty container.
        if (item.getStatus() != 1) return;
        for (HelpDetail detail : item.getList()) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_help_detail, llDetail, false);
            ((TextView) row.findViewById(R.id.tv_title)).setText(detail.getTitle());
            row.setOnClickListener(v -> {
                // The language is read at click time, so a change made after binding still
                // applies.
                int lang = AppUtils.getInt(context, "lang");
                Intent intent = new Intent(context, WebActivity.class);
                // cen is 0 when the saved lang is 1 and 1 otherwise, and t is the current time in
                // milliseconds, so every opening gets a distinct URL. Example: a url ending ?id=3
                // with lang 1 becomes ?id=3&cen=0&t= followed by the millisecond value.
                intent.putExtra("url", detail.getUrl() + "&cen=" + (lang == 1 ? 0 : 1) + "&t=" + new Date().getTime());
                intent.putExtra("title", detail.getTitle());
                context.startActivity(intent);
            });
            llDetail.addView(row);
        }
    }
}
