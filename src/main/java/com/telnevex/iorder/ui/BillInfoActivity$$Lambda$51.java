/*
 * Dialog click listener carrying two Strings and a List fixed at creation; a click calls
 * _lambda$null$7 with the activity, first, list and second, then the dialog and the clicked index.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import java.util.List;

final class BillInfoActivity$$Lambda$51 implements DialogInterface.OnClickListener {
    private final BillInfoActivity activity;
    private final String           first;
    private final List             list;
    private final String           second;

    /**
     * The parameter order first, list, second matches the handler's, so swapping the two Strings
     * here silently swaps them there.
     */
    private BillInfoActivity$$Lambda$51(BillInfoActivity billInfoActivity, String first, List list, String second) {
        this.activity = billInfoActivity;
        this.first = first;
        this.list = list;
        this.second = second;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, String first, List list, String second) {
        return new BillInfoActivity$$Lambda$51(billInfoActivity, first, list, second);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BillInfoActivity._lambda$null$7(this.activity, this.first, this.list, this.second, dialog, which);
    }
}
