/*
 * Stateless UtilCallbackR shared as one instance that maps a BillDish through
 * BillInfoActivity._lambda$onSignManyDishesClick$31.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$30 implements UtilCallbackR {
    private static final BillInfoActivity$$Lambda$30 instance = new BillInfoActivity$$Lambda$30();

    private BillInfoActivity$$Lambda$30() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    /**
     * The input is cast to BillDish, so other types throw ClassCastException; the handler's result
     * is returned unchanged.
     */
    public Object callback(Object obj) {
        return BillInfoActivity._lambda$onSignManyDishesClick$31((BillDish) obj);
    }
}
