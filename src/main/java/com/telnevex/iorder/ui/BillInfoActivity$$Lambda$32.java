/*
 * Stateless UtilCallbackR shared as one instance that maps a BillDish through
 * BillInfoActivity._lambda$onStartDishClicked$33.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$32 implements UtilCallbackR {
    private static final BillInfoActivity$$Lambda$32 instance = new BillInfoActivity$$Lambda$32();

    private BillInfoActivity$$Lambda$32() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    /**
     * The input is cast to BillDish, so other types throw ClassCastException; the handler's result
     * is returned unchanged.
     */
    public Object callback(Object obj) {
        return BillInfoActivity._lambda$onStartDishClicked$33((BillDish) obj);
    }
}
