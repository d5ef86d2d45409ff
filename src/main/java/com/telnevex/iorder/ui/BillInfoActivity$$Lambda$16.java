/*
 * Stateless dialog click listener that passes the dialog and button index on to
 * BillInfoActivity._lambda$onConfirmWeightDishClicked$17.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$16 implements OnClickListener {
    /**
     * A single shared instance is created when the class loads, and lambdaFactory$ returns this
     * same object on every call because nothing is captured.
     */
    private static final BillInfoActivity$$Lambda$16 instance = new BillInfoActivity$$Lambda$16();

    private BillInfoActivity$$Lambda$16() {
    }

    public static OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onConfirmWeightDishClicked$17(dialogInterface, which);
    }
}
