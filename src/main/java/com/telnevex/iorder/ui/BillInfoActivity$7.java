/*
 * Sends a drop request for the current bill in the background, keyed by the bill's BH, with a
 * progress dialog shown from onPreExecute until onPostExecute. Results are reported at three
 * levels. A failed HTTP call alerts the transport message, and an unsuccessful XMLHead alerts its
 * ResultMsg. A successful head passes SelectBillDishActivity to ExitActivity.finishActivity; once
 * its alert is dismissed, it sets TableGroupFragment.mRefreshTableStatus and finishes this
 * activity.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.os.AsyncTask;

class BillInfoActivity$7 extends AsyncTask<Integer, Void, HttpResult<String>> {
    final BillInfoActivity activity;

    BillInfoActivity$7(BillInfoActivity activity) {
        this.activity = activity;
    }

    protected void onPreExecute() {
        this.activity.showProgressDialog("正在撤销...");
    }

    /**
     * The Integer arguments are never read; only the bill held by the activity decides which bill
     * is dropped.
     */
    protected HttpResult<String> doInBackground(Integer... params) {
        return HttpAccess.dropBill(this.activity.mBillInfo.getBH());
    }

    protected void onPostExecute(HttpResult<String> result) {
        this.activity.closeProgressDialog();
        if (result.isSuccess()) {
            XMLHead xmlHead = XMLHead.parse(result.getData());
            if (xmlHead.isSuccess()) {
                ExitActivity.finishActivity(new Class[]{SelectBillDishActivity.class});
                this.activity.alert(xmlHead.ResultMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TableGroupFragment.mRefreshTableStatus = true;
                        ActivityAnimationSwitcherUtils.finish(activity.getExActivity());
                    }
                });
                return;
            }
            this.activity.alert(xmlHead.ResultMsg);
            return;
        }
        this.activity.alert(result.getMsg());
    }
}
