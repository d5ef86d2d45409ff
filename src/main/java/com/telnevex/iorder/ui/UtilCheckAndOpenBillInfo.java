/*
 * Finds the open bill of a table, or opens a new one when none exists, and passes the resulting
 * OpenBillInfo to onOpenCallback. Each variant wraps the caller's callback in a
 * UtilCheckAndSelectBillInfo.Callback. An existing or chosen bill is converted directly. When
 * there is no bill, the table is opened either straight through the server or through an
 * OpenTableDialog in the given theme. The shorter overloads pass a null session.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.model.OpenBillInfo;

public class UtilCheckAndOpenBillInfo {

    public static void execute(final ExActivity activity, String tableNO, final String tableMc, final String openCardNO, final String peopleNumber
            , final UtilCallback<OpenBillInfo> onOpenCallback) {
        execute(activity, null, tableNO, tableMc, openCardNO, peopleNumber, onOpenCallback);
    }

    public static void execute(final ExActivity activity, final Session session, final String tableNO, final String tableMc, final String openCardNO, final String peopleNumber
            , final UtilCallback<OpenBillInfo> onOpenCallback) {

        // newBill is not overridden here, so the selection dialog's new-bill button runs the empty
        // default.
        final UtilCheckAndSelectBillInfo.Callback callback = new UtilCheckAndSelectBillInfo.Callback() {
            @Override
            public void onSelect(ExActivity activity, Session session, String tableNO, String tableMc, BillInfo bill) {
                // This runs after an asynchronous lookup, so the activity may already be
                // finishing. In that case nothing is opened and onOpenCallback is not called.
                if (activity.isFinishing()) return;

                if (bill == null) {
                    // The table opens at once with no attached or VIP number and with autoAddDish
                    // set. openCardNO is used as the table card number.
                    UtilOpenDishTable.open(activity, session, tableNO, tableMc, null, null, openCardNO, peopleNumber
                            , true, onOpenCallback);
                } else {
                    onOpenCallback.callback(BillInfo.toOpenBillInfo(tableNO, tableMc, bill));
                }
            }
        };

        UtilCheckAndSelectBillInfo.execute(activity, session, tableNO, tableMc, callback);
    }

    public static void execute(ExActivity activity, int theme, final String tableNO, final String tableMc, final UtilCallback<OpenBillInfo> onOpenCallback) {
        execute(activity, theme, null, tableNO, tableMc, onOpenCallback);
    }

    public static void execute(final ExActivity activity, final int theme, final Session session, final String tableNO, final String tableMc, final UtilCallback<OpenBillInfo> onOpenCallback) {

        final UtilCheckAndSelectBillInfo.Callback callback = new UtilCheckAndSelectBillInfo.Callback() {
            @Override
            public void onSelect(ExActivity activity, Session session, String tableNO, String tableMc, BillInfo bill) {
                if (activity.isFinishing()) return;

                if (bill == null) {
                    // The user enters the opening details in a dialog instead, with no title or
                    // label override.
                    UtilOpenDishTable.open(activity, theme, null, null, tableNO, tableMc, true, onOpenCallback);
                } else {
                    onOpenCallback.callback(BillInfo.toOpenBillInfo(tableNO, tableMc, bill));
                }
            }
        };

        UtilCheckAndSelectBillInfo.execute(activity, session, tableNO, tableMc, callback);
    }

}
