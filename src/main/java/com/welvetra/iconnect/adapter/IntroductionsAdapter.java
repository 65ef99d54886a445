/*
 * Binds an Introductions entry to the item_introductions row by setting its name as the only text.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.Introductions;

/**
 * 说明书列表：名称
 */
public class IntroductionsAdapter extends BaseListAdapter<Introductions> {

    public IntroductionsAdapter(Context context) {
        super(context, R.layout.item_introductions);
    }

    /**
     * The single text view is overwritten on every bind, so a recycled row needs no other reset.
     */
    @Override
    protected void bind(View view, Introductions item, int position) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
    }
}
