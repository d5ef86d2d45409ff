/*
 * Connects SelectReserveTypeDialog's selection callback to IOrderReserveDetailActivity: the
 * factory binds the activity, and each onSelect hands the chosen ReserveType to the static
 * _lambda$on_ll_reserve_type_click$14.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.ReserveType;
import com.telnevex.iorder.dialog.SelectReserveTypeDialog;

final class IOrderReserveDetailActivity$$Lambda$15 implements SelectReserveTypeDialog.OnSelectListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$15(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static SelectReserveTypeDialog.OnSelectListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$15(iOrderReserveDetailActivity);
    }

    /**
     * The ReserveType is forwarded as received, null included, with no check here.
     */
    public void onSelect(ReserveType reserveType) {
        IOrderReserveDetailActivity._lambda$on_ll_reserve_type_click$14(this.arg$1, reserveType);
    }
}
