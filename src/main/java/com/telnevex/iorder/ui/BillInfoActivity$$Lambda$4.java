/*
 * Gives SelectATableActivity a TableChecker bound to one BillInfoActivity. Each check of a
 * DishTable and its TableState is delegated to _lambda$onConnectTableBtnClicked$3, and whatever
 * String that method returns, including null, is handed back unchanged to the caller of check.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;

final class BillInfoActivity$$Lambda$4 implements SelectATableActivity.TableChecker {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$4(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static SelectATableActivity.TableChecker lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$4(billInfoActivity);
    }

    @Override
    public String check(DishTable dishTable, TableState tableState) {
        return BillInfoActivity._lambda$onConnectTableBtnClicked$3(this.activity, dishTable, tableState);
    }
}
