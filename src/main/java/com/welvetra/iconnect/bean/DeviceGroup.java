/*
 * Holds a group's id, name and device count, plus a select flag that starts false and can be set
 * afterwards. GroupAdapter reads the flag to highlight the row.
 */
package com.welvetra.iconnect.bean;

/**
 * 设备分组（app/listAllGroup 的一项），isSelect 为列表中的选中状态
 */
public class DeviceGroup {

    private int id;
    private String name;
    private int deviceCount;
    /**
     * This field is not a constructor parameter, so every new group starts unselected.
     */
    private boolean select;

    public DeviceGroup(int id, String name, int deviceCount) {
        this.id = id;
        this.name = name;
        this.deviceCount = deviceCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name can change after construction; the id and device count cannot.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
