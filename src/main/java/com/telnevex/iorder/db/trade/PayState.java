/*
 * Lists the states a payment trade moves through, each with a Chinese display label.
 */
package com.telnevex.iorder.db.trade;

public enum PayState {
    NEW("新交易"),
    FAILURE("交易失败"),
    SUCCESS("交易成功"), REFUND("交易撤销");
    private String label;

    PayState(String s) {
        label = s;
    }

    public String getLabel() {
        return label;
    }
}
