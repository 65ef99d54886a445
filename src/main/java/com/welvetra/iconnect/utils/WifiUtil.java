/*
 * Reads the DHCP gateway from the system Wi-Fi service and formats it as a dotted IPv4 string.
 */
package com.welvetra.iconnect.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
    private final WifiManager mWifiManager;

    public WifiUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getmWifiManager() {
        return mWifiManager;
    }

    /** 网关（路由器）IP，点分十进制 */
    public String getWifiRouteIPAddress() {
        int ip = mWifiManager.getDhcpInfo().gateway;
        // The lowest byte comes first, so 0x0104A8C0 gives 192.168.4.1. Masking each shift with
        // 0xFF drops sign-extended bits.
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
}
