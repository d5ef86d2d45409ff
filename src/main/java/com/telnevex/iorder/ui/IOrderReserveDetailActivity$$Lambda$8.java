/*
 * Lets a dialog button click reach IOrderReserveDetailActivity: each onClick passes the bound
 * activity, the dialog and the clicked button value to the static
 * _lambda$on_ll_sales_name_click$7.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

final class IOrderReserveDetailActivity$$Lambda$8 implements DialogInterface.OnClickListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$8(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$8(iOrderReserveDetailActivity);
    }

    /**
     * i is the platform's button identifier or, for list dialogs, the chosen item index.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        IOrderReserveDetailActivity._lambda$on_ll_sales_name_click$7(this.arg$1, dialogInterface, i);
    }
}
