/*
 * Holds one shop product as a serializable bean, so a whole item can be passed between screens in
 * one object. The ten-argument constructor fills only the listing fields: title, image, price,
 * sales, url, the three counts and the two flags. The system design result fields start as null
 * and are filled one by one through their setters. Price and sales have getters but no setters, so
 * they can only be given through that constructor.
 */
package com.welvetra.iconnect.bean;

import java.io.Serializable;

/**
 * 商品；系统设计的结果也放在这里（组件功率、Vmp、控制器型号等），交给 DesignDetailActivity
 */
public class ShopItem implements Serializable {

    private String title;
    private String image;
    private float price;
    private int sales;
    private String url;
    private int commentNum;
    private int favouriteNum;
    private int reviewNum;
    private boolean hasCollect;
    private boolean hasFavourite;
    /** 系统设计结果 */
    private String batteryBoard;
    /**
     * Like batteryBoard, these design values are stored as display strings, not numbers, and stay
     * null until their setters are called.
     */
    private String vmp;
    private String controllerModel;
    private String loadPower;
    private String batteryCapacity;
    private String inverterPower;

    /**
     * Leaves every field at its Java default (null strings, zero numbers, false flags), so the
     * item is empty until setters fill it.
     */
    public ShopItem() {
    }

    /**
     * The design result fields are left null here, so a listing item built this way has nothing to
     * show for them until the setters run.
     */
    public ShopItem(String title, String image, float price, int sales, String url, int commentNum, int favouriteNum,
                    int reviewNum, boolean hasCollect, boolean hasFavourite) {
        this.title = title;
        this.image = image;
        this.price = price;
        this.sales = sales;
        this.url = url;
        this.commentNum = commentNum;
        this.favouriteNum = favouriteNum;
        this.reviewNum = reviewNum;
        this.hasCollect = hasCollect;
        this.hasFavourite = hasFavourite;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public float getPrice() {
        return price;
    }

    public int getSales() {
        return sales;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBatteryBoard() {
        return batteryBoard;
    }

    public void setBatteryBoard(String batteryBoard) {
        this.batteryBoard = batteryBoard;
    }

    public String getVmp() {
        return vmp;
    }

    public void setVmp(String vmp) {
        this.vmp = vmp;
    }

    public String getControllerModel() {
        return controllerModel;
    }

    public void setControllerModel(String controllerModel) {
        this.controllerModel = controllerModel;
    }

    public String getLoadPower() {
        return loadPower;
    }

    public void setLoadPower(String loadPower) {
        this.loadPower = loadPower;
    }

    public String getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(String batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public String getInverterPower() {
        return inverterPower;
    }

    public void setInverterPower(String inverterPower) {
        this.inverterPower = inverterPower;
    }
}
