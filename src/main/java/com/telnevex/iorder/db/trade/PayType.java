/*
 * Lists the supported payment channels with Chinese labels; lakalaPayTypeList returns a new
 * mutable list holding LAKALA and LAKALA_SAOMA.
 */
package com.telnevex.iorder.db.trade;

import java.util.ArrayList;
import java.util.List;

public enum PayType {
    LAKALA("拉卡拉刷卡"), LAKALA_SAOMA("拉卡拉扫码"), SAOBEI_CREDIT("扫呗刷卡");
    private String label;

    PayType(String s) {
        label = s;
    }

    public String getLabel() {
        return label;
    }

    public static List<PayType> lakalaPayTypeList() {
        List<PayType> list = new ArrayList<>();
        list.add(LAKALA);
        list.add(LAKALA_SAOMA);
        return list;
    }
}
