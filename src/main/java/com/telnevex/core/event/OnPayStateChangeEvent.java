/*
 * Immutable event carrying a bill number and a code, which is CODE_REFRESH or CODE_QUERY; both are
 * set in the constructor and only read afterwards.
 */
package com.telnevex.core.event;

public class OnPayStateChangeEvent {

    public static final int CODE_REFRESH = 0;//重新刷新一次
    public static final int CODE_QUERY = 1;//查询一次支付结果

    private String billNo;
    private int code;

    public OnPayStateChangeEvent(String billNo, int code) {
        this.billNo = billNo;
        this.code = code;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getCode() {
        return code;
    }
}
