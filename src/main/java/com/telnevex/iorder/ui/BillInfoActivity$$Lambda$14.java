/*
 * Stateless dialog click listener that passes the dialog and button index on to
 * BillInfoActivity._lambda$onConfirmTempDishPriceClicked$15.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$14 implements OnClickListener {
    /**
     * A single shared instance is created when the class loads, and lambdaFactory$ returns this
     * same object on every call because nothing is captured.
     */
    private static final BillInfoActivity$$Lambda$14 instance = new BillInfoActivity$$Lambda$14();

    private BillInfoActivity$$Lambda$14() {
    }

    public static OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onConfirmTempDishPriceClicked$15(dialogInterface, which);
    }
}
