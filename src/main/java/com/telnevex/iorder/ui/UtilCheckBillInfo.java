/*
 * Fetches a table's bills from the server in a background task and hands the parsed BillInfo list
 * to a callback. If the request fails or the reply head reports failure, either an alert is shown
 * and the callback is skipped, or the callback gets an empty list when errors are ignored. An
 * optional progress dialog is shown before the request and closed after the result is handled.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class UtilCheckBillInfo {

    /**
     * 检查账单，忽略错误
     */
    public static void checkIgnoreError(Activity activity
            , final Session session, String tableNO, UtilCallback<List<BillInfo>> callback) {

        // Progress is always shown, and on failure the callback receives an empty list.
        check(activity, session, tableNO, true, true, callback);
    }

    /**
     * 检查账单
     */
    public static void check(Activity activity
            , final Session session, String tableNO, UtilCallback<List<BillInfo>> callback) {

        // Progress is shown and failures raise an alert, so the callback runs only on success.
        check(activity, session, tableNO, false, true, callback);
    }

    public static void check(final Activity activity
            , final Session session, final String tableNO, final boolean ignoreError, final boolean showProgress
            , final UtilCallback<List<BillInfo>> callback) {

        new AsyncTask<String, Void, HttpResult<String>>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                if (showProgress)
                    progressDialog = AbProgressDialog.show(activity, null, "获取账单信息...");
            }

            @Override
            protected HttpResult<String> doInBackground(String... params) {
                String tableNO = params[0];
                // With no session, the sessionless overload of getBillInfoByTableNO is used.
                return session == null ? HttpAccess.getBillInfoByTableNO(tableNO) : HttpAccess.getBillInfoByTableNO(session, tableNO);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                if (httpResult.isSuccess()) {

                    XMLHead head = XMLHead.parse(httpResult.getData());

                    if (head.isSuccess()) {
                        List<BillInfo> list = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        callback.callback(list);
                    } else {
                        onError(head.ResultMsg);
                    }
                } else {
                    onError(httpResult.getMsg());
                }

                // The dialog is closed after the callback, so any dialog the callback opens
                // appears while this one is still showing. progressDialog is null when
                // showProgress is false.
                if (progressDialog != null) progressDialog.cancel();
            }

            private void onError(String resultMsg) {
                if (ignoreError) {
                    callback.callback(new ArrayList<BillInfo>());
                } else {
                    AlertUtil.alert(activity, resultMsg);
                }
            }
        }.execute(tableNO);
    }

}
