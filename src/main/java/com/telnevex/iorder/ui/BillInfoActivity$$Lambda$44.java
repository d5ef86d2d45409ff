/*
 * Maps one item to a value by casting it to BillDish and returning what
 * _lambda$onGiftDishesClicked$47 gives back.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$44 implements UtilCallbackR {
    /**
     * Holds no state, so a single shared instance is handed out.
     */
    private static final BillInfoActivity$$Lambda$44 instance = new BillInfoActivity$$Lambda$44();

    private BillInfoActivity$$Lambda$44() {
    }

    public static UtilCallbackR lambdaFactory$() {
        return instance;
    }

    @Override
    public Object callback(Object item) {
        return BillInfoActivity._lambda$onGiftDishesClicked$47((BillDish) item);
    }
}
