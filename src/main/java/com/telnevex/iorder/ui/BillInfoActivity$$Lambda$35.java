/*
 * Implements SelectDishesCallback by forwarding the flag and the list from each selection to
 * BillInfoActivity._lambda$onStopCookDish$36 for the captured activity.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.ui.dialog.SelectDishesCallback;

import java.util.List;

final class BillInfoActivity$$Lambda$35 implements SelectDishesCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$35(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static SelectDishesCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$35(billInfoActivity);
    }

    /**
     * The list is raw and passed through unchanged, so its element type is not checked at this
     * point.
     */
    public void onSelect(boolean flag, List list) {
        BillInfoActivity._lambda$onStopCookDish$36(this.arg$1, flag, list);
    }
}
