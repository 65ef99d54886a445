/*
 * Reuses GroupAdapter's row layout and bind unchanged under a separate type name.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;

/**
 * 首页的分组下拉列表：同分组管理的行，当前分组高亮
 */
public class DeviceGroupAdapter extends GroupAdapter {

    public DeviceGroupAdapter(Context context) {
        super(context);
    }
}
