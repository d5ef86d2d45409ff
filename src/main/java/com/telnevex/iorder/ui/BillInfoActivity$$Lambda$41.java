/*
 * Maps one item to a value: the item is cast to BillDish and the result of
 * _lambda$onBackDishesClicked$44 is returned as is.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$41 implements UtilCallbackR {
    /**
     * There is no captured state, so one shared instance is reused.
     */
    private static final BillInfoActivity$$Lambda$41 instance = new BillInfoActivity$$Lambda$41();

    private BillInfoActivity$$Lambda$41() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    @Override
    public Object callback(Object item) {
        return BillInfoActivity._lambda$onBackDishesClicked$44((BillDish) item);
    }
}
