/*
 * Stateless dialog click listener that passes the dialog and button index on to
 * BillInfoActivity._lambda$onPresentDishClicked$28.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$27 implements OnClickListener {
    /**
     * A single shared instance is created when the class loads, and lambdaFactory$ returns this
     * same object on every call because nothing is captured.
     */
    private static final BillInfoActivity$$Lambda$27 instance = new BillInfoActivity$$Lambda$27();

    private BillInfoActivity$$Lambda$27() {
    }

    public static OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onPresentDishClicked$28(dialogInterface, which);
    }
}
