/*
 * Handles PopupMenu item clicks for IOrderReserveDetailActivity. The factory binds the activity
 * and a List, and onMenuItemClick returns whatever _lambda$showLastCallPopMenu$2 computes from
 * those two and the clicked item.
 */
package com.telnevex.iorder.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.List;

final class IOrderReserveDetailActivity$$Lambda$3 implements PopupMenu.OnMenuItemClickListener {
    private final IOrderReserveDetailActivity arg$1;
    private final List arg$2;

    private IOrderReserveDetailActivity$$Lambda$3(IOrderReserveDetailActivity iOrderReserveDetailActivity, List list) {
        this.arg$1 = iOrderReserveDetailActivity;
        this.arg$2 = list;
    }

    public static PopupMenu.OnMenuItemClickListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity, List list) {
        return new IOrderReserveDetailActivity$$Lambda$3(iOrderReserveDetailActivity, list);
    }

    /**
     * Under PopupMenu's contract, returning true marks the click as consumed.
     */
    public boolean onMenuItemClick(MenuItem menuItem) {
        return IOrderReserveDetailActivity._lambda$showLastCallPopMenu$2(this.arg$1, this.arg$2, menuItem);
    }
}
