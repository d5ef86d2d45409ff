/*
 * Looks up a table's bills and reduces them to one choice for a Callback. With no bill, onSelect
 * receives null, and with one bill it receives that bill. With several bills, a list dialog lets
 * the user pick a bill, ask for a new bill through newBill, or cancel without any callback.
 * getShowNumber turns a number into a short label.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.AlertDialog;

import java.util.List;

public class UtilCheckAndSelectBillInfo {

    public static void execute(final ExActivity activity, final Session session, final String tableNO, final String tableMc, final Callback callback) {

        UtilCallback<List<BillInfo>> listUtilCallback = new UtilCallback<List<BillInfo>>() {
            @Override
            public void callback(List<BillInfo> param) {
                // This runs only when the lookup succeeds, because UtilCheckBillInfo.check shows
                // an alert on errors and skips this callback.
                if (param.size() == 0) {
                    callback.onSelect(activity, session, tableNO, tableMc, null);
                } else if (param.size() == 1) {
                    BillInfo info = param.get(0);
                    callback.onSelect(activity, session, tableNO, tableMc, info);
                } else {
                    intoSelectBillInfo(param);
                }
            }

            private void intoSelectBillInfo(final List<BillInfo> list) {
                String[] items = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    BillInfo bill = list.get(i);
                    // An empty DTH is padded with two spaces, so TMC "T1" with no DTH and BH "9"
                    // gives "T1  -9".
                    String dth = StringUtil.isEmpty(bill.getDTH()) ? "  " : bill.getDTH();
                    items[i] = bill.getTMC() + dth + "-" + bill.getBH();
                }

                AlertDialog dialog = AlertDialog.createBuilder(activity)
                        .setTitle("请选择单号").setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BillInfo billInfo = list.get(which);
                                callback.onSelect(activity, session, tableNO, tableMc, billInfo);
                            }
                        }).setCancelable(false).setPositiveButton("新建账单", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.newBill(activity, session, tableNO, tableMc);
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
                dialog.show();
            }
        };

        UtilCheckBillInfo.check(activity, session, tableNO, listUtilCallback);
    }

    public static abstract class Callback {
        // 新建账单
        public void newBill(ExActivity activity, Session session, String tableNO, String tableMc) {
        }

        /**
         * bill is null when the table has no bill.
         */
        public abstract void onSelect(ExActivity activity, Session session, String tableNO, String tableMc, BillInfo bill);
    }

    /**
     * Maps 0 to "", 1 through 26 to the letters A through Z (65 is 'A'), and larger numbers to i -
     * 26. So 27 gives "1" and 30 gives "4".
     */
    public static String getShowNumber(int i) {
        if (i == 0) {
            return "";
        } else if (i < 1 + 26) {
            return "" + (char) ((i - 1) + 65);
        } else {
            return "" + (i - 26);
        }
    }

}
