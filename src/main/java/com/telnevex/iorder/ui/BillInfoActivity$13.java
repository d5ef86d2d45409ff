/*
 * Sends a weight check for one dish through HttpAccess.verifyDishWeight and reports the result on
 * the activity. Unlike the price task, both values come from the execute arguments and are
 * rendered by BigDecimalDisplay.toString. onPostExecute closes the progress dialog, then shows
 * either the server message with a refresh-on-click listener, setting
 * TableGroupFragment.mRefreshTableStatus, or just the failure message.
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

class BillInfoActivity$13 extends AsyncTask<BigDecimal, Void, HttpResult<String>> {
    final BillInfoActivity activity;
    final BillDish         billDish;

    BillInfoActivity$13(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.activity = billInfoActivity;
        this.billDish = billDish;
    }

    @Override
    protected void onPreExecute() {
        this.activity.showProgressDialog("确认重量中...");
    }

    // params[0] is the weight, params[1] the amount
    @Override
    protected HttpResult<String> doInBackground(BigDecimal... params) {
        // execute must pass at least two BigDecimals; with fewer, indexing params throws
        // ArrayIndexOutOfBoundsException, and mBillInfo must already be set.
        return HttpAccess.verifyDishWeight(this.activity.mBillInfo.getBH(), this.billDish.getBH(), BigDecimalDisplay.toString(params[0]), BigDecimalDisplay.toString(params[1]));
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        // Closed first so that every outcome below starts with the progress dialog gone.
        this.activity.closeProgressDialog();
        if (httpResult.isSuccess()) {
            XMLHead head = XMLHead.parse(httpResult.getData());
            if (head.isSuccess()) {
                // Set only when both the transport and the parsed XMLHead succeed, so failed
                // checks do not prompt a table refresh.
                TableGroupFragment.mRefreshTableStatus = true;
                this.activity.alert(head.ResultMsg, BillInfoActivity$13$$Lambda$1.lambdaFactory$(this));
            } else {
                this.activity.alert(head.ResultMsg);
            }
        } else {
            // A transport failure shows HttpResult's message with no listener, so no dish list
            // refresh follows.
            this.activity.alert(httpResult.getMsg());
        }
    }

    /**
     * Runs on the success alert's click and ignores dialog and which.
     */
    static void _lambda$onPostExecute$0(BillInfoActivity$13 task, DialogInterface dialog, int which) {
        task.activity.refreshBillDishList();
    }
}
