/*
 * Forwards a SelectDishBackGiftDialog selection to BillInfoActivity: the dialog, the selected
 * list, the text and the flag pass unchanged, after the captured activity, to
 * _lambda$onBackDishesClicked$45, which decides what to do with them.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;

import com.telnevex.iorder.ui.dialog.SelectDishBackGiftDialog;

import java.util.List;

final class BillInfoActivity$$Lambda$42 implements SelectDishBackGiftDialog.Callback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$42(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static SelectDishBackGiftDialog.Callback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$42(billInfoActivity);
    }

    @Override
    public void onSelected(Dialog dialog, List list, String text, boolean flag) {
        BillInfoActivity._lambda$onBackDishesClicked$45(this.activity, dialog, list, text, flag);
    }
}
