/*
 * UtilCallback bound to one activity and one Dialog; when it fires, the result is cast to List and
 * passed with both captured objects to _lambda$onGiftDishesClicked$46.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;

import java.util.List;

final class BillInfoActivity$$Lambda$43 implements UtilCallback {
    private final BillInfoActivity activity;
    /**
     * Fixed at creation, so each instance acts on the one dialog it was built with.
     */
    private final Dialog           dialog;

    private BillInfoActivity$$Lambda$43(BillInfoActivity billInfoActivity, Dialog dialog) {
        this.activity = billInfoActivity;
        this.dialog = dialog;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity, Dialog dialog) {
        return new BillInfoActivity$$Lambda$43(billInfoActivity, dialog);
    }

    @Override
    public void callback(Object result) {
        BillInfoActivity._lambda$onGiftDishesClicked$46(this.activity, this.dialog, (List) result);
    }
}
