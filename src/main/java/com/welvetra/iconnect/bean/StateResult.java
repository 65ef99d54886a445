/*
 * Carries the results of the pre-provisioning checks as public fields, with no methods and no
 * validation of its own.
 */
package com.welvetra.iconnect.bean;

import java.net.InetAddress;

/**
 * 配网前的检查结果（权限、定位、Wi-Fi），字段由各 check 方法直接赋值
 */
public class StateResult {
    public CharSequence message;
    public boolean permissionGranted;
    public boolean locationRequirement;
    public boolean wifiConnected;
    public boolean is5G;
    public InetAddress address;
    public String ssid;
    public byte[] ssidBytes;
    public String bssid;
}
