/*
 * Pairs a second-level shop group's id and title with the list of its items, all set and read
 * through plain accessors.
 */
package com.welvetra.iconnect.bean;

import java.util.List;

/**
 * 商城的一个二级分组和它的商品
 */
public class ShopListItem {

    private int id;
    private String title;
    private List<ShopItem> shopItems;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored list reference itself, or null if setShopItems was never called.
     */
    public List<ShopItem> getShopItems() {
        return shopItems;
    }

    public void setShopItems(List<ShopItem> shopItems) {
        this.shopItems = shopItems;
    }
}
