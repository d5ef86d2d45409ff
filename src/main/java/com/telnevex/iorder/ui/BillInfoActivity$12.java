/*
 * Confirms a price for one dish through HttpAccess.confirmTempDishPrice and shows the outcome on
 * the activity. The request uses the activity's mBillInfo.getBH(), the dish's getBH() and the
 * price captured at construction, rendered by BigDecimalDisplay.toString. onPostExecute closes the
 * progress dialog and then alerts. For example, a successful HttpResult whose XMLHead also
 * succeeds sets TableGroupFragment.mRefreshTableStatus and attaches a refresh listener, while a
 * successful HttpResult whose head fails only shows head.ResultMsg.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;

class BillInfoActivity$12 extends AsyncTask<BigDecimal, Void, HttpResult<String>> {
    final BillInfoActivity activity;
    final BillDish         billDish;
    final BigDecimal       price;

    BillInfoActivity$12(BillInfoActivity billInfoActivity, BillDish billDish, BigDecimal price) {
        this.activity = billInfoActivity;
        this.billDish = billDish;
        this.price = price;
    }

    @Override
    protected void onPreExecute() {
        this.activity.showProgressDialog("确认临时菜中...");
    }

    @Override
    protected HttpResult<String> doInBackground(BigDecimal... params) {
        // mBillInfo is read when the request is built, so it must be set on the activity before
        // execute is called.
        return HttpAccess.confirmTempDishPrice(this.activity.mBillInfo.getBH(), this.billDish.getBH(), BigDecimalDisplay.toString(this.price));
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        // Closed before any alert so that the progress dialog never stays open on any path.
        this.activity.closeProgressDialog();
        if (httpResult.isSuccess()) {
            XMLHead head = XMLHead.parse(httpResult.getData());
            if (head.isSuccess()) {
                TableGroupFragment.mRefreshTableStatus = true;
                this.activity.alert(head.ResultMsg, BillInfoActivity$12$$Lambda$1.lambdaFactory$(this));
            } else {
                this.activity.alert(head.ResultMsg);
            }
        } else {
            // A failed transport shows HttpResult's message and leaves the table refresh flag
            // untouched.
            this.activity.alert(httpResult.getMsg());
        }
    }

    /**
     * Runs when the success alert is clicked; dialog and which are ignored.
     */
    static void _lambda$onPostExecute$0(BillInfoActivity$12 task, DialogInterface dialog, int which) {
        task.activity.refreshBillDishList();
    }
}
