/*
 * Binds each MyScanResult to a row whose type label, name and address depend on whether it is a
 * hotspot (type 1) or a Bluetooth device. The connect button passes the item itself to the
 * listener set by setOnConnectClickListener.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.MyScanResult;

/**
 * 扫描到的设备：设备热点（Wi-Fi）或蓝牙设备，每行一个连接按钮
 */
public class ScanDeviceAdapter extends BaseListAdapter<MyScanResult> {

    public interface OnConnectClickListener {
        void onConnectClick(MyScanResult result);
    }

    private OnConnectClickListener onConnectClickListener;

    public ScanDeviceAdapter(Context context) {
        super(context, R.layout.item_scan_device);
    }

    public void setOnConnectClickListener(OnConnectClickListener onConnectClickListener) {
        this.onConnectClickListener = onConnectClickListener;
    }

    @Override
    protected void bind(View view, MyScanResult item, int position) {
        // Any type other than 1 is shown as Bluetooth.
        boolean wifi = item.getType() == 1;
        ((TextView) view.findViewById(R.id.tv_type)).setText(wifi ? R.string.scan_type_wifi : R.string.scan_type_ble);
        ((TextView) view.findViewById(R.id.tv_name)).setText(wifi ? item.getSsid() : item.getName());
        TextView tvAddress = view.findViewById(R.id.tv_address);
        // Hotspot results carry no address, so the view is hidden for them; the text is still set,
        // to null in that case.
        tvAddress.setVisibility(wifi ? View.GONE : View.VISIBLE);
        tvAddress.setText(item.getAddress());
        TextView btConnect = view.findViewById(R.id.bt_connect);
        // Only the hotspot constructor sets isConnect, so Bluetooth rows always show scan_connect.
        btConnect.setText(item.isConnect() ? R.string.scan_connected : R.string.scan_connect);
        // The listener receives the bound MyScanResult, not a position, so it gets this row's
        // hotspot or Bluetooth device directly.
        btConnect.setOnClickListener(v -> onConnectClickListener.onConnectClick(item));
    }
}
