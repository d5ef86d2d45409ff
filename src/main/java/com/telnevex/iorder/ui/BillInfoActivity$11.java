/*
 * Sends HttpAccess.stopBillDishTimer for one BillDish and reports the outcome on the activity.
 * onPreExecute shows a progress dialog, doInBackground sends the dish's getZDH() and getBH(), and
 * onPostExecute closes the dialog and then alerts. Only when both the HttpResult and the parsed
 * XMLHead succeed does it set TableGroupFragment.mRefreshTableStatus and attach a listener whose
 * click reloads the dish list.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.os.AsyncTask;

class BillInfoActivity$11 extends AsyncTask<Void, Void, HttpResult<String>> {
    final BillInfoActivity activity;
    final BillDish         billDish;

    BillInfoActivity$11(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.activity = billInfoActivity;
        this.billDish = billDish;
    }

    @Override
    protected void onPreExecute() {
        this.activity.showProgressDialog("正在停止计时...");
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        return HttpAccess.stopBillDishTimer(this.billDish.getZDH(), this.billDish.getBH());
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        // Closed first so that no path leaves the progress dialog open under an alert.
        this.activity.closeProgressDialog();
        if (httpResult.isSuccess()) {
            XMLHead head = XMLHead.parse(httpResult.getData());
            if (head.isSuccess()) {
                // Set before the alert, so the table view sees the change even if the alert is
                // never dismissed.
                TableGroupFragment.mRefreshTableStatus = true;
                this.activity.alert(head.ResultMsg, BillInfoActivity$11$$Lambda$1.lambdaFactory$(this));
            } else {
                this.activity.alert(head.ResultMsg);
            }
        } else {
            // A transport failure shows HttpResult's message and neither sets the flag nor
            // refreshes.
            this.activity.alert(httpResult.getMsg());
        }
    }

    /**
     * Runs on the success alert's button click; dialog and which are ignored.
     */
    static void _lambda$onPostExecute$0(BillInfoActivity$11 task, DialogInterface dialog, int which) {
        task.activity.refreshBillDishList();
    }
}
