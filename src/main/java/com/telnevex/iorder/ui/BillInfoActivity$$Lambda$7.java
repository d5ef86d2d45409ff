/*
 * Holds two Strings set by lambdaFactory$; when the callback fires, it calls
 * _lambda$onActivityResult$8 with the activity, both Strings and the result cast to List.
 */
package com.telnevex.iorder.ui;

import java.util.List;

final class BillInfoActivity$$Lambda$7 implements UtilCallback {
    private final BillInfoActivity activity;
    private final String           first;
    /**
     * Both Strings are captured once and reused unchanged if the callback fires more than once.
     */
    private final String           second;

    private BillInfoActivity$$Lambda$7(BillInfoActivity billInfoActivity, String first, String second) {
        this.activity = billInfoActivity;
        this.first = first;
        this.second = second;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity, String first, String second) {
        return new BillInfoActivity$$Lambda$7(billInfoActivity, first, second);
    }

    @Override
    public void callback(Object result) {
        BillInfoActivity._lambda$onActivityResult$8(this.activity, this.first, this.second, (List) result);
    }
}
