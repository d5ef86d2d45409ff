/*
 * Stateless UtilCallbackR shared as one instance that maps a BillDish through
 * BillInfoActivity._lambda$onUrgeBillDishesClick$29.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$28 implements UtilCallbackR {
    private static final BillInfoActivity$$Lambda$28 instance = new BillInfoActivity$$Lambda$28();

    private BillInfoActivity$$Lambda$28() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    /**
     * The input is cast to BillDish, so other types throw ClassCastException; the handler's result
     * is returned unchanged.
     */
    public Object callback(Object obj) {
        return BillInfoActivity._lambda$onUrgeBillDishesClick$29((BillDish) obj);
    }
}
