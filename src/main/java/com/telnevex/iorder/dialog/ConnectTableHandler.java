/*
 * Joins a list of tables to an existing bill with a background HTTP call and shows a progress
 * dialog while it runs. The background step collects each DishTable's getBh value and sends them
 * with billNo through HttpAccess.billAddUnionTable. Back on the UI thread the progress dialog is
 * closed first, then the XML reply head is parsed. successCallback is called with null only when
 * both the HttpResult and the parsed head report success.
 */
package com.telnevex.iorder.dialog;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ConnectTableHandler {

    public static void connect(final ExActivity activity, final String billNo,
                               final List<DishTable> mConnectTableList, final UtilCallback<Void> successCallback) {
        new AsyncTask<Void, Void, HttpResult<String>>() {

            private AbProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = AbProgressDialog.show(activity, null, "连台中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                List<String> tableNOList = new ArrayList<>();
                for (DishTable table : mConnectTableList) {
                    tableNOList.add(table.getBh());
                }
                return HttpAccess.billAddUnionTable(billNo, tableNOList);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                mProgressDialog.cancel();
                // A failed HttpResult shows its own message; a successful one whose head reports
                // failure shows head.ResultMsg instead.
                if (result.isSuccess()) {
                    final XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        successCallback.callback(null);
                    } else {
                        AlertUtil.alert(activity, head.ResultMsg);
                    }
                } else {
                    AlertUtil.alert(activity, result.getMsg());
                }
            }
        }.execute();
    }
}
