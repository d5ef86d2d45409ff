/*
 * A plain holder for one shop's display name and its shop number, which ConfigShopManager stores
 * as JSON.
 */
package com.telnevex.app;

public class ConfigShop {
    private String shopName;
    private Integer shopNo;

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopNo(Integer shopNo) {
        this.shopNo = shopNo;
    }

    public Integer getShopNo() {
        return shopNo;
    }

    public String getShopName() {
        return shopName;
    }
}
