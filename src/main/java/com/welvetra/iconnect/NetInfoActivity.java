/*
 * Shows the Wi-Fi name, IP address and MAC of the DeviceItem passed as the serializable extra
 * deviceItem, under a toolbar whose back arrow closes the screen.
 */
package com.welvetra.iconnect;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.bean.DeviceItem;

/**
 * 网络信息：设备连接的Wi-Fi名称、IP地址和MAC地址
 */
public class NetInfoActivity extends BaseActivity {

    @Override
    protected void setView() {
        setContentView(R.layout.activity_net_info);
        // The three views below are filled once from this item and are not refreshed afterwards.
        DeviceItem deviceItem = (DeviceItem) getIntent().getSerializableExtra("deviceItem");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.label_net_info);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(view -> finish());

        ((TextView) findViewById(R.id.tv_wifi_name)).setText(deviceItem.getWifiName());
        ((TextView) findViewById(R.id.tv_ip_address)).setText(deviceItem.getIpAddress());
        ((TextView) findViewById(R.id.tv_mac)).setText(deviceItem.getMac());
    }
}
