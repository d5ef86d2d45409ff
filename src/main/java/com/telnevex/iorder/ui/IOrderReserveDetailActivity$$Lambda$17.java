/*
 * Lets a dialog button click reach IOrderReserveDetailActivity: each onClick passes the bound
 * activity, the dialog and the clicked button value to the static _lambda$on_tv_back_click$17.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

final class IOrderReserveDetailActivity$$Lambda$17 implements DialogInterface.OnClickListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$17(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$17(iOrderReserveDetailActivity);
    }

    /**
     * i is the platform's button identifier, such as DialogInterface.BUTTON_POSITIVE, or an item
     * index for list dialogs.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        IOrderReserveDetailActivity._lambda$on_tv_back_click$17(this.arg$1, dialogInterface, i);
    }
}
