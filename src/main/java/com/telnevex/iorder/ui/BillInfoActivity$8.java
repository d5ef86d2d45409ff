/*
 * Sends a table change request through HttpAccess.changeTableV2, passing the bill's BH followed by
 * the three strings captured at construction. A progress dialog covers the request. When the HTTP
 * call succeeds, the reply is parsed as XMLHeadV2 and its ResultMsg is alerted. On a successful
 * head, dismissing that alert sets TableGroupFragment.mRefreshTableStatus and finishes the
 * activity.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.os.AsyncTask;

class BillInfoActivity$8 extends AsyncTask<Void, Void, HttpResult<String>> {
    final BillInfoActivity activity;
    final String billDishesBh;
    final String tableBh;
    final String targetBillNo;

    /**
     * tableBh, targetBillNo and billDishesBh are taken in the same order they are passed to
     * changeTableV2. All three are plain strings, so swapped arguments at a call site would
     * compile and go unnoticed.
     */
    BillInfoActivity$8(BillInfoActivity activity, String tableBh, String targetBillNo, String billDishesBh) {
        this.activity = activity;
        this.tableBh = tableBh;
        this.targetBillNo = targetBillNo;
        this.billDishesBh = billDishesBh;
    }

    protected void onPreExecute() {
        this.activity.showProgressDialog("正在转台中...");
    }

    protected HttpResult<String> doInBackground(Void... params) {
        return HttpAccess.changeTableV2(this.activity.mBillInfo.getBH(), this.tableBh, this.targetBillNo, this.billDishesBh);
    }

    protected void onPostExecute(HttpResult<String> result) {
        this.activity.closeProgressDialog();
        if (result.isSuccess()) {
            XMLHeadV2 head = XMLHeadV2.parse(result.getData());
            if (head.isSuccess()) {
                this.activity.alert(head.ResultMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TableGroupFragment.mRefreshTableStatus = true;
                        ActivityAnimationSwitcherUtils.finish(activity.getExActivity());
                    }
                });
            } else {
                this.activity.alert(head.ResultMsg);
            }
        }
    }
}
