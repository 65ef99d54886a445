/*
 * Holds one device for the device screens. The three-argument constructor sets only the title, mac
 * and image, for local devices. The long constructor fills the cloud fields. Setters on the live
 * fields let a later refresh update a stored item. Being Serializable lets the item travel as an
 * intent extra, which is how NetInfoActivity receives it.
 */
package com.welvetra.iconnect.bean;

import java.io.Serializable;

/**
 * 云端设备（app/listDevice 的一项）或本地设备（名称、mac、图片）。
 * The list values pv/voltage/electric/power fill the same fields that the live data
 * (app/getDeviceListData) later overwrites.
 */
public class DeviceItem implements Serializable {

    /**
     * Is 0 for local devices, because the short constructor leaves it unset.
     */
    private int id;
    private String title;
    private String mac;
    private int status;
    private int chargeType;
    private String num;
    private String model;
    private String version;
    private String serialNumber;
    private String wifiName;
    private String ipAddress;
    private String deviceImage;
    private String groupName;
    private int groupId;
    /** 实时数据 */
    private String deviceStatus;
    /**
     * The live strings are null until their setters are called, so a new cloud item shows an empty
     * status and charging way.
     */
    private String chargingWay;
    private double pvVoltage;
    private double batteryVoltage;
    private double current;
    private double chargingPower;
    /**
     * Epoch milliseconds. It stays 0 until setLastTime is called, and DeviceListAdapter shows no
     * update time for 0.
     */
    private long lastTime;

    /** 本地设备 */
    public DeviceItem(String title, String mac, String deviceImage) {
        this.title = title;
        this.mac = mac;
        this.deviceImage = deviceImage;
    }

    /**
     * The parameter order differs from the field order. pv, voltage, electric and power come
     * before num and are stored in pvVoltage, batteryVoltage, current and chargingPower. For
     * example, a list entry with pv 18.2 starts with getPvVoltage returning 18.2 until
     * setPvVoltage replaces it.
     */
    public DeviceItem(int id, String title, String mac, int status, int chargeType, double pv, double voltage,
                      double electric, double power, String num, String model, String version, String serialNumber,
                      String wifiName, String ipAddress, String deviceImage, String groupName, int groupId) {
        this.id = id;
        this.title = title;
        this.mac = mac;
        this.status = status;
        this.chargeType = chargeType;
        this.pvVoltage = pv;
        this.batteryVoltage = voltage;
        this.current = electric;
        this.chargingPower = power;
        this.num = num;
        this.model = model;
        this.version = version;
        this.serialNumber = serialNumber;
        this.wifiName = wifiName;
        this.ipAddress = ipAddress;
        this.deviceImage = deviceImage;
        this.groupName = groupName;
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, image and groupId can be changed after construction; the id and mac cannot.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMac() {
        return mac;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNum() {
        return num;
    }

    public String getDeviceImage() {
        return deviceImage;
    }

    public void setDeviceImage(String deviceImage) {
        this.deviceImage = deviceImage;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Changes only the stored item's groupId field.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getChargingWay() {
        return chargingWay;
    }

    public void setChargingWay(String chargingWay) {
        this.chargingWay = chargingWay;
    }

    public double getPvVoltage() {
        return pvVoltage;
    }

    public void setPvVoltage(double pvVoltage) {
        this.pvVoltage = pvVoltage;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getChargingPower() {
        return chargingPower;
    }

    public void setChargingPower(double chargingPower) {
        this.chargingPower = chargingPower;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
