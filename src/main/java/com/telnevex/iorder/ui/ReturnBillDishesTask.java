/*
 * Returns several bill dishes in one request, sending the broken flag and the reason with the item
 * list. It is keyed by the open bill's number from mOpenBillInfo. On success it toasts, refreshes
 * the dish list and cancels the dialog. On failure it only alerts, leaving the dialog open with
 * its selections.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.List;

class ReturnBillDishesTask extends HttpAsyncTask<Void, Void, String> {

    final BillInfoActivity billInfoActivity;
    /**
     * Passed unchanged to returnBillDishes together with the reason.
     */
    boolean broken;
    String reason;
    List backItems;
    Dialog dialog;

    ReturnBillDishesTask(BillInfoActivity billInfoActivity, ExActivity activity, boolean broken, String reason, List backItems, Dialog dialog) {
        super(activity);
        this.billInfoActivity = billInfoActivity;
        this.broken = broken;
        this.reason = reason;
        this.backItems = backItems;
        this.dialog = dialog;
    }

    @Override
    protected HttpResult<String> doInBackground() {
        // Reads mOpenBillInfo from the activity, so it must be set before execute.
        return HttpAccess.returnBillDishes(billInfoActivity.mOpenBillInfo.getBillNO(), broken, reason, backItems);
    }

    @Override
    protected void onSuccess(String resp) {
        AlertUtil.toast("批量退菜成功");
        billInfoActivity.refreshBillDishList();
        // The dialog is closed only on success, after the list refresh has been requested.
        DialogUtils.cancel(dialog);
    }

    @Override
    protected void onFailure(int errCode, String errMsg) {
        AlertUtil.alert(billInfoActivity.getExActivity(), errMsg);
    }
}
