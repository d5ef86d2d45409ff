/*
 * This dialog click listener binds nothing, so one shared instance is built once and
 * lambdaFactory$ returns it on every call. onClick forwards the dialog and button value to the
 * static _lambda$on_tv_back_click$18.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

final class IOrderReserveDetailActivity$$Lambda$18 implements DialogInterface.OnClickListener {
    private static final IOrderReserveDetailActivity$$Lambda$18 instance = new IOrderReserveDetailActivity$$Lambda$18();

    private IOrderReserveDetailActivity$$Lambda$18() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        IOrderReserveDetailActivity._lambda$on_tv_back_click$18(dialogInterface, i);
    }
}
