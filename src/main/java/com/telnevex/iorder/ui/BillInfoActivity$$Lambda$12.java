/*
 * Stateless dialog click listener that passes the dialog and button index on to
 * BillInfoActivity._lambda$onPrintDishNoteClicked$13.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$12 implements OnClickListener {
    /**
     * A single shared instance is created when the class loads, and lambdaFactory$ returns this
     * same object on every call because there is nothing to capture.
     */
    private static final BillInfoActivity$$Lambda$12 instance = new BillInfoActivity$$Lambda$12();

    private BillInfoActivity$$Lambda$12() {
    }

    public static OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onPrintDishNoteClicked$13(dialogInterface, which);
    }
}
