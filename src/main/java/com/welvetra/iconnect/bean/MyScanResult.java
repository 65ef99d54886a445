/*
 * Holds one scan hit of either kind. The constructor used fixes the type and sets only that kind's
 * fields. A hotspot has an ssid and a connected flag; a Bluetooth result has a name, an address
 * and its BluetoothDevice. The other kind's fields stay null or false. ScanDeviceAdapter picks
 * labels and visibility from type.
 */
package com.welvetra.iconnect.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备：type 1 = 设备热点（Wi-Fi），2 = 蓝牙设备
 */
public class MyScanResult {

    private int type;
    private String ssid;
    /**
     * Is always false for Bluetooth results, because the second constructor does not set it.
     */
    private boolean isConnect;
    private String name;
    private String address;
    private BluetoothDevice bluetoothDevice;

    /** Wi-Fi：isConnect 表示手机当前连着这个热点 */
    public MyScanResult(String ssid, boolean isConnect) {
        this.type = 1;
        this.ssid = ssid;
        this.isConnect = isConnect;
    }

    /** 蓝牙 */
    public MyScanResult(String name, String address, BluetoothDevice bluetoothDevice) {
        this.type = 2;
        this.name = name;
        this.address = address;
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getType() {
        return type;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
