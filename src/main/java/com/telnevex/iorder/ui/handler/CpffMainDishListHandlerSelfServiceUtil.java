/*
 * Static helpers for self-service ordering. One resolves a table's open bill, and another checks
 * the configured table's state before calling back. checkAndSelectBill asks UtilCheckBillInfo for
 * the bills on a table, in strict or error-ignoring mode. It then hands the caller either no bill,
 * the only bill, or the bill picked from a dialog. checkTableState reads the table number and name
 * from settings and looks up the state. It calls back only for an acceptable state and otherwise
 * shows an alert.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.ui.ParamsUtilCallback;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilCheckAndSelectBillInfo;
import com.telnevex.iorder.ui.UtilCheckBillInfo;
import com.telnevex.iorder.ui.UtilTableState;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;

import java.util.List;

public abstract class CpffMainDishListHandlerSelfServiceUtil extends CpffMainDishListHandler {
    public static void checkAndSelectBillIgnoreError(final ExActivity activity, final Session session, String tableNO, final UtilCallback<BillInfo> callback) {
        // Passes ignoreError true, so the lookup goes through UtilCheckBillInfo.checkIgnoreError.
        checkAndSelectBill(activity, session, tableNO, true, callback);
    }

    public static void checkAndSelectBill(final ExActivity activity,final Session session, String tableNO, UtilCallback<BillInfo> callback) {
        checkAndSelectBill(activity, session, tableNO, false, callback);
    }

    private static void checkAndSelectBill(final ExActivity activity,final Session session, String tableNO, boolean ignoreError, final UtilCallback<BillInfo> callback) {
        // A null table gives a null bill at once, with no lookup.
        if (tableNO == null) {
            callback.callback(null);
            return;
        }
        UtilCallback<List<BillInfo>> billInfoCallback = new UtilCallback<List<BillInfo>>() {
            @Override
            public void callback(List<BillInfo> list) {
                // An empty list yields null, and a single bill is returned directly. Two or more
                // open a chooser; for example, three bills show three rows.
                if (list.size() == 0) {
                    callback.callback(null);
                } else if (list.size() == 1) {
                    callback.callback(list.get(0));
                } else {
                    selectBillInfo(list);
                }
            }

            private void selectBillInfo(final List<BillInfo> list) {
                String[] item = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    BillInfo billInfo = list.get(i);
                    // Each row joins getTMC, the display number for its position, a dash and
                    // getBH.
                    item[i] = billInfo.getTMC() + UtilCheckAndSelectBillInfo.getShowNumber(i) + " - "+ billInfo.getBH();
                }

                AlertDialog alertDialog = AlertDialog.createBuilder(activity)
                        .setTitle("请选择单号")
                        .setItems(item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row index, and it matches the list order used to
                                // build the items.
                                BillInfo billInfo = list.get(which);
                                callback.callback(billInfo);
                            }
                        })
                        .setCancelable(false)
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog, and the callback is not called on
                                // this path. setCancelable(false) leaves this button as the only
                                // way out other than picking a row.
                                dialog.cancel();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        };

        // Both modes share the same result callback; only the lookup call differs.
        if (ignoreError) {
            UtilCheckBillInfo.checkIgnoreError(activity, session, tableNO, billInfoCallback);
        } else {
            UtilCheckBillInfo.check(activity, session, tableNO, billInfoCallback);
        }
    }

    public static void checkTableState(final ExActivity activity, final ParamsUtilCallback<String> callback) {
        final String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        final String tableMc = CpffSettingFragment.get_cpff_self_service_table_name();
        // Without a configured table number, the method alerts and stops without calling back.
        if (StringUtil.isEmpty(tableNO)) {
            AlertUtil.alert(activity, "请先设置台号");
            return;
        }
        UtilTableState.findTableSate(activity, tableNO, new UtilTableState.FindTableStateCallback() {
            @Override
            public void onFind(DishTable dishTable, TableState tableState) {
                // A null state, state "0" and state "2" each end with an alert, and any other
                // state passes.
                if (tableState == null) {
                    AlertUtil.alert(activity, "不正确的餐台状态");
                } else if ("0".equals(tableState.getZt())) {
                    AlertUtil.alert(activity, "餐台已损坏");
                } else if ("2".equals(tableState.getZt())) {
                    AlertUtil.alert(activity, "餐台已经被预订");
                } else {
                    // Hands over the looked-up table's getMc together with the configured number
                    // and name.
                    callback.callback(dishTable.getMc(), tableNO, tableMc);
                }
            }

            @Override
            public void onError(String s) {
                // A lookup error shows its message and skips the callback.
                AlertUtil.alert(activity, s);
            }
        });
    }
}
