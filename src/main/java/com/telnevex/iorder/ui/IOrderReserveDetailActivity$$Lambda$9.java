/*
 * Connects SelectReserveTableDialog's success callback to IOrderReserveDetailActivity. The factory
 * binds the activity, and each onSuccess hands the received List to the static
 * _lambda$on_ll_pick_tables_click$8.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.dialog.SelectReserveTableDialog;

import java.util.List;

final class IOrderReserveDetailActivity$$Lambda$9 implements SelectReserveTableDialog.OnSuccessListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$9(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static SelectReserveTableDialog.OnSuccessListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$9(iOrderReserveDetailActivity);
    }

    /**
     * The list is raw and passed on as received, with no element type check here.
     */
    public void onSuccess(List list) {
        IOrderReserveDetailActivity._lambda$on_ll_pick_tables_click$8(this.arg$1, list);
    }
}
