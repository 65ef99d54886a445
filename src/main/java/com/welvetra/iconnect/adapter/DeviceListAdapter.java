/*
 * Binds a cloud DeviceItem to the item_cloud_device row. It shows the image, the name, the live
 * status and charging way strings, four numeric readings formatted through string resources, and
 * the update time.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.DeviceItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 云端设备列表：图片、名称、状态、充电方式、实时数值和更新时间
 */
public class DeviceListAdapter extends BaseListAdapter<DeviceItem> {

    /**
     * One formatter per adapter, using the default locale and the local time zone.
     * SimpleDateFormat is not thread-safe, and here it is called only from bind.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public DeviceListAdapter(Context context) {
        super(context, R.layout.item_cloud_device);
    }

    /**
     * Every view is set on every call, including an empty time, so a recycled row never keeps
     * another device's values.
     */
    @Override
    protected void bind(View view, DeviceItem item, int position) {
        // The time line stays empty while lastTime is 0, the value it keeps until setLastTime is
        // called. Any other value is read as epoch milliseconds, formatted with the pattern above
        // and inserted into device_update_time.
        loadImage(view.findViewById(R.id.iv_device), item.getDeviceImage());
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_status)).setText(item.getDeviceStatus());
        ((TextView) view.findViewById(R.id.tv_charging_way)).setText(item.getChargingWay());
        ((TextView) view.findViewById(R.id.tv_pv_voltage)).setText(context.getString(R.string.device_pv_voltage, item.getPvVoltage()));
        ((TextView) view.findViewById(R.id.tv_battery_voltage)).setText(context.getString(R.string.device_battery_voltage, item.getBatteryVoltage()));
        ((TextView) view.findViewById(R.id.tv_current)).setText(context.getString(R.string.device_current, item.getCurrent()));
        ((TextView) view.findViewById(R.id.tv_power)).setText(context.getString(R.string.device_power, item.getChargingPower()));
        ((TextView) view.findViewById(R.id.tv_time)).setText(item.getLastTime() == 0 ? ""
                : context.getString(R.string.device_update_time, format.format(new Date(item.getLastTime()))));
    }
}
