/*
 * Wraps the captured ModifyDishPriceQuantityHolder in a Runnable that calls
 * BillInfoActivity._lambda$onModifyDishPriceQuantityClicked$21.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$20 implements Runnable {
    private final BillInfoActivity.ModifyDishPriceQuantityHolder arg$1;

    private BillInfoActivity$$Lambda$20(BillInfoActivity.ModifyDishPriceQuantityHolder modifyDishPriceQuantityHolder) {
        this.arg$1 = modifyDishPriceQuantityHolder;
    }

    public static Runnable lambdaFactory$(BillInfoActivity.ModifyDishPriceQuantityHolder modifyDishPriceQuantityHolder) {
        return new BillInfoActivity$$Lambda$20(modifyDishPriceQuantityHolder);
    }

    /**
     * Runnable.run takes no arguments, so the handler receives only the holder; no activity or
     * dish is captured here.
     */
    public void run() {
        BillInfoActivity._lambda$onModifyDishPriceQuantityClicked$21(this.arg$1);
    }
}
