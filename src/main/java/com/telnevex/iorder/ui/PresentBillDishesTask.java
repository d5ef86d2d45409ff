/*
 * Gifts several bill dishes in one request under a single reason. It is keyed by the open bill's
 * number (mOpenBillInfo) rather than mBillInfo's BH. On success it toasts, refreshes the dish list
 * and cancels the selection dialog. On failure it only alerts, so the dialog stays open.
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

class PresentBillDishesTask extends HttpAsyncTask<Void, Void, String> {

    final BillInfoActivity billInfoActivity;
    String reason;
    /**
     * Raw list forwarded unchanged to presentBillDishes.
     */
    List presentItems;
    Dialog dialog;

    PresentBillDishesTask(BillInfoActivity billInfoActivity, ExActivity activity, String reason, List presentItems, Dialog dialog) {
        super(activity);
        this.billInfoActivity = billInfoActivity;
        this.reason = reason;
        this.presentItems = presentItems;
        this.dialog = dialog;
    }

    @Override
    protected HttpResult<String> doInBackground() {
        return HttpAccess.presentBillDishes(billInfoActivity.mOpenBillInfo.getBillNO(), reason, presentItems);
    }

    @Override
    protected void onSuccess(String resp) {
        AlertUtil.toast("批量赠菜成功");
        billInfoActivity.refreshBillDishList();
        // The dialog is cancelled only after a success, once the refresh has been started.
        DialogUtils.cancel(dialog);
    }

    @Override
    protected void onFailure(int errCode, String errMsg) {
        AlertUtil.alert(billInfoActivity.getExActivity(), errMsg);
    }
}
