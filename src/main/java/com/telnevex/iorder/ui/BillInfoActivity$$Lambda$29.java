/*
 * Implements SelectDishesCallback by forwarding the flag and the list from each selection to
 * BillInfoActivity._lambda$onUrgeBillDishesClick$30 for the captured activity.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.ui.dialog.SelectDishesCallback;

import java.util.List;

final class BillInfoActivity$$Lambda$29 implements SelectDishesCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$29(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static SelectDishesCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$29(billInfoActivity);
    }

    /**
     * The list is raw and passed through unchanged, so its element type is not checked at this
     * point.
     */
    public void onSelect(boolean flag, List list) {
        BillInfoActivity._lambda$onUrgeBillDishesClick$30(this.arg$1, flag, list);
    }
}
