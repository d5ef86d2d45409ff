/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$onPresentDishClicked$26 with
 * the captured activity and bill dish.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

import java.util.List;

final class BillInfoActivity$$Lambda$25 implements UtilCallback {
    private final BillInfoActivity arg$1;
    private final BillDish arg$2;

    private BillInfoActivity$$Lambda$25(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = billDish;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity, BillDish billDish) {
        return new BillInfoActivity$$Lambda$25(billInfoActivity, billDish);
    }

    /**
     * The result is cast to a raw List, so the element types are not checked here and only a
     * non-List value fails at this cast.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$onPresentDishClicked$26(this.arg$1, this.arg$2, (List) obj);
    }
}
