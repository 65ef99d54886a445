/*
 * Binds a DeviceGroup to the item_group row: a background from its select flag, its name, and its
 * device count through the group_device_count string.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.DeviceGroup;

/**
 * 分组管理列表：名称、设备数，选中的分组高亮
 */
public class GroupAdapter extends BaseListAdapter<DeviceGroup> {

    public GroupAdapter(Context context) {
        super(context, R.layout.item_group);
    }

    @Override
    protected void bind(View view, DeviceGroup item, int position) {
        // Both branches set a color, so a recycled row that was highlighted loses the highlight
        // when it is bound to an unselected group.
        view.setBackgroundColor(context.getResources().getColor(item.isSelect() ? R.color.row_select_bg : R.color.white));
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.tv_count)).setText(context.getString(R.string.group_device_count, item.getDeviceCount()));
    }
}
