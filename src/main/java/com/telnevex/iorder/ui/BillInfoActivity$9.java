/*
 * Sends a table union request for the current bill in the background, pairing the bill's BH with
 * the BH of the DishTable passed to execute. The reply is parsed as XMLHead. On success its
 * ResultMsg is alerted, and dismissing the alert sets TableGroupFragment.mRefreshTableStatus and
 * finishes the activity; an unsuccessful head only alerts its message.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.os.AsyncTask;

class BillInfoActivity$9 extends AsyncTask<DishTable, Void, HttpResult<String>> {
    final BillInfoActivity activity;

    BillInfoActivity$9(BillInfoActivity activity) {
        this.activity = activity;
    }

    protected void onPreExecute() {
        this.activity.showProgressDialog("正在并台中...");
    }

    protected HttpResult<String> doInBackground(DishTable... params) {
        // Only the first argument is read, so execute must be given at least one DishTable or this
        // throws ArrayIndexOutOfBoundsException.
        DishTable table = params[0];
        return HttpAccess.unionTable(this.activity.mBillInfo.getBH(), table.getBh());
    }

    protected void onPostExecute(HttpResult<String> result) {
        this.activity.closeProgressDialog();
        if (result.isSuccess()) {
            XMLHead xmlHead = XMLHead.parse(result.getData());
            if (xmlHead.isSuccess()) {
                this.activity.alert(xmlHead.ResultMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TableGroupFragment.mRefreshTableStatus = true;
                        ActivityAnimationSwitcherUtils.finish(activity.getExActivity());
                    }
                });
            } else {
                this.activity.alert(xmlHead.ResultMsg);
            }
        }
    }
}
