/*
 * Binds a local DeviceItem, as built by its three-argument constructor, to the item_local_device
 * row: image, name and mac.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.DeviceItem;

/**
 * 本地（蓝牙）设备列表：图片、名称、mac
 */
public class LocalDeviceListAdapter extends BaseListAdapter<DeviceItem> {

    public LocalDeviceListAdapter(Context context) {
        super(context, R.layout.item_local_device);
    }

    @Override
    protected void bind(View view, DeviceItem item, int position) {
        // Only the three fields the local constructor fills are read here.
        loadImage(view.findViewById(R.id.iv_device), item.getDeviceImage());
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_mac)).setText(item.getMac());
    }
}
