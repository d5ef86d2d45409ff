/*
 * Lists the printable ticket kinds. Each has a label, a stored type, a server request type, two
 * support flags and optional extra request parameters. ORDER_DESK shares ORDER's request type but
 * differs in its stored type, its second flag and its dishes_scope value.
 */
package com.telnevex.iorder.dto;

import java.util.HashMap;
import java.util.Map;

public enum PrintTicketType {
    CHECKOUT("结账单", "checkout_report", "checkout_report", true, false, null),
    ORDER("点菜单", "order_report", "order_report", true, false, new String[]{"dishes_scope=default"}),
    ORDER_DESK("台面单", "order_desk_report", "order_report", true, true, new String[]{"dishes_scope=all"}),
    BILL("消费单", "pre_checkout_report", "pre_checkout_report", true, false, null),
    SHIFT("交班表", "shift_report", "shift_report", true, false, null);


    // 指 服务器请求的类型
    private String requestType;
    // 指DB里记录的类型
    private String type;
    private String label;
    private HashMap<String, String> attachParamsMap = new HashMap<String, String>();
    private boolean supportLocal;
    private boolean supportWuxian;

    PrintTicketType(String label, String type, String requestType,
                    boolean supportLocal, boolean supportWuxian,
                    String[] attachParams) {
        this.label = label;
        this.type = type;
        this.requestType = requestType;
        this.supportLocal = supportLocal;
        this.supportWuxian = supportWuxian;
        // Each entry must be key=value. The text before the first '=' is the key and the text up
        // to any next '=' is the value; an entry without '=' throws on the index.
        if (attachParams != null) {
            for (String param : attachParams) {
                String paramKey = param.split("=")[0];
                String paramValue = param.split("=")[1];
                attachParamsMap.put(paramKey, paramValue);
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns all five constants in declaration order in a new array.
     */
    public static PrintTicketType[] getAllTypes() {
        return new PrintTicketType[]{CHECKOUT, ORDER, ORDER_DESK, BILL, SHIFT};
    }

    /**
     * Returns the constant's own map, so a change made by a caller affects every later use of that
     * constant.
     */
    public Map<String, String> getAttachParams() {
        return attachParamsMap;
    }

    public boolean supportWuxian() {
        return supportWuxian;
    }

    public boolean supportLocal() {
        return supportLocal;
    }
}
