/*
 * Applies a discount rate to one bill dish by overriding HttpAsyncTask's doInBackground, onSuccess
 * and onFailure hooks. On success it toasts and reloads the dish list; on failure it alerts with
 * the error message.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.utils.HttpAsyncTask;

class DiscountDishTask extends HttpAsyncTask<Void, Void, String> {
    final BillInfoActivity billInfoActivity;
    private int discountRate;
    private BillDish billDish;

    /**
     * The activity goes to the superclass, while alerts here are shown on billInfoActivity's own
     * ExActivity.
     */
    DiscountDishTask(BillInfoActivity billInfoActivity, ExActivity activity, int disCountRate, BillDish billDish) {
        super(activity);
        this.billInfoActivity = billInfoActivity;
        this.discountRate = disCountRate;
        this.billDish = billDish;
    }


    @Override
    protected HttpResult<String> doInBackground() {
        // The dish is identified by getItemId rather than the BH number the other bill-dish tasks
        // send, and the integer rate is passed through unchanged.
        return HttpAccess.discountBillDish(billInfoActivity.mBillInfo.getBH(), discountRate, billDish.getItemId());
    }

    @Override
    protected void onSuccess(String resp) {
        AlertUtil.toast("操作成功");
        billInfoActivity.refreshBillDishList();
    }

    @Override
    protected void onFailure(int errCode, String errMsg) {
        AlertUtil.alert(billInfoActivity.getExActivity(), errMsg);
    }
}
