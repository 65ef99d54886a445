/*
 * Holds a found device's title, mac and ip. All three are set once in the constructor and read
 * through getters.
 */
package com.welvetra.iconnect.bean;

/**
 * 配网找到的设备：型号标题、mac、ip
 */
public class AddDeviceItem {

    private String title;
    private String mac;
    private String ip;

    public AddDeviceItem(String title, String mac, String ip) {
        this.title = title;
        this.mac = mac;
        this.ip = ip;
    }

    public String getTitle() {
        return title;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }
}
