/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onModifyDishPriceQuantityClicked$19
 * with the activity, the ModifyDishPriceQuantityHolder and the bill dish captured at creation.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$18 implements OnClickListener {
    private final BillInfoActivity arg$1;
    /**
     * The holder is kept by reference, so the handler reads the holder's views as they are at
     * click time; BillInfoActivity$$Lambda$20 captures the same holder type for a Runnable that
     * receives the holder alone.
     */
    private final BillInfoActivity.ModifyDishPriceQuantityHolder arg$2;
    private final BillDish arg$3;

    private BillInfoActivity$$Lambda$18(BillInfoActivity billInfoActivity, BillInfoActivity.ModifyDishPriceQuantityHolder modifyDishPriceQuantityHolder, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = modifyDishPriceQuantityHolder;
        this.arg$3 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, BillInfoActivity.ModifyDishPriceQuantityHolder modifyDishPriceQuantityHolder, BillDish billDish) {
        return new BillInfoActivity$$Lambda$18(billInfoActivity, modifyDishPriceQuantityHolder, billDish);
    }

    /**
     * Captured values go first and the dialog and button index last, matching the parameter order
     * of the static handler.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onModifyDishPriceQuantityClicked$19(this.arg$1, this.arg$2, this.arg$3, dialogInterface, which);
    }
}
