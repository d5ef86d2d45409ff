/*
 * Lists third-party coupon sources, each pairing a display label with an account code; the first
 * source has a null account.
 */
package com.telnevex.iorder.ui.commons;

public enum ThirdCouponType {
    YPT("云点", null),
    MEI_TUAN("美团","100301"),
    DOU_YIN("抖音","100303");
    private String label;
    private String account;
    ThirdCouponType(String label,String account){
        this.label = label;
        this.account = account;
    }

    public String getLabel() {
        return label;
    }

    public String getAccount() {
        return account;
    }
}
