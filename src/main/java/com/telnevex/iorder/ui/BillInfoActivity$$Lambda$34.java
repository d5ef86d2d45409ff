/*
 * Stateless UtilCallbackR shared as one instance that maps a BillDish through
 * BillInfoActivity._lambda$onStopCookDish$35.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$34 implements UtilCallbackR {
    private static final BillInfoActivity$$Lambda$34 instance = new BillInfoActivity$$Lambda$34();

    private BillInfoActivity$$Lambda$34() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    /**
     * The input is cast to BillDish, so other types throw ClassCastException; the result is
     * returned unchanged.
     */
    public Object callback(Object obj) {
        return BillInfoActivity._lambda$onStopCookDish$35((BillDish) obj);
    }
}
