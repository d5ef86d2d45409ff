/*
 * Sends a bill's ordered dishes to the server, then on success clears the locally selected dishes
 * and prints the order ticket unless printing is turned off. The shorter overloads fill the
 * missing arguments with null or false and choose forceNotPrint before delegating to the full
 * overload. The full overload sends inside a background task guarded by mLockSendDish and clears
 * the request id and selection there. It then closes the progress dialog on the UI thread and
 * reports to the callback. Only success messages carry SUCCESS_PREFIX; failure messages are passed
 * bare.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;

import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.os.AsyncTask;

import java.util.List;

public class UtilSendDishList {

    /**
     * A single static lock shared by every send in the process, so at most one sendDishList
     * request and its cleanup runs at a time.
     */
    public static final Object mLockSendDish = new Object();
    public static final String SUCCESS_PREFIX = "success:";

    /**
     * @param activity 此参数将影响ProgressDialog和UtilClearSelectBillDish的操作
     * @param callback 成功时为带success:前缀的ResultMsg，失败时为错误信息
     */
    public static void execute(final Activity activity, String reqid, List<TakeDishInfo> dishinfos,
                               String tableNO, String billNO, final String peopleCount, String billRequest, final String bcPrice, String xsCount, Boolean isModifyPreOrder, UtilCallback<String> callback) {
        // Delegates with a null session, no VIP card and printing left on.
        execute(activity, null, reqid, dishinfos, tableNO, billNO, peopleCount, billRequest, bcPrice, xsCount, isModifyPreOrder, callback);
    }

    public static void execute(final Activity activity, String reqid, List<TakeDishInfo> dishinfos,
                               String tableNO, String billNO, final String peopleCount, final Boolean isModifyPreOrder, final UtilCallback<String> callback) {
        // This overload passes null for billRequest, bcPrice, xsCount, vipCard and vipCardPwd, and
        // sets forceNotPrint to true, so it never prints the order ticket.
        execute(activity, null, reqid, dishinfos, tableNO, billNO, peopleCount, null, null, null, null, null, isModifyPreOrder, true, callback);
    }

    public static void execute(final Activity activity, final Session session, final String reqid, final List<TakeDishInfo> dishinfos,
                               final String tableNO, final String billNO, final String peopleCount, final String billRequest, final String bcPrice, final String xsCount, final Boolean isModifyPreOrder, final UtilCallback<String> callback) {
        // VIP card and password are null and printing stays on.
        execute(activity, session, reqid, dishinfos, tableNO, billNO, peopleCount, billRequest, bcPrice, xsCount, null, null, isModifyPreOrder, false, callback);
    }

    public static void execute(final Activity activity, final Session session, final String reqid, final List<TakeDishInfo> dishinfos,
                               final String tableNO, final String billNO, final String peopleCount, final String billRequest, final String bcPrice, final String xsCount, final String vipCard,
                               final String vipCardPwd, final UtilCallback<String> callback) {
        // isModifyPreOrder is fixed to false and printing stays on.
        execute(activity, session, reqid, dishinfos, tableNO, billNO, peopleCount, billRequest, bcPrice, xsCount, vipCard, vipCardPwd, false, false, callback);
    }

    public static void execute(final Activity activity, final Session session, final String reqid, final List<TakeDishInfo> dishinfos,
                               final String tableNO, final String billNO, final String peopleCount, final String billRequest, final String bcPrice, final String xsCount,
                               final String vipCard, final String vipCardPwd, final Boolean isModifyPreOrder, final Boolean forceNotPrint, final UtilCallback<String> callback) {

        new AsyncTask<Integer, Void, HttpResult<String>>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AbProgressDialog.show(activity, null, "送单中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Integer... params) {
                // The lock covers the request and the cleanup together, so a later send starts
                // only after the earlier one has cleared its request id and selection.
                synchronized (mLockSendDish) {
                    HttpResult<String> result = HttpAccess.sendDishList(session, tableNO, billNO, billRequest, peopleCount, bcPrice, xsCount, reqid, vipCard, vipCardPwd, isModifyPreOrder, dishinfos, forceNotPrint);
                    if (result.isSuccess()) {
                        XMLHead head = XMLHead.parse(result.getData());
                        // The request id is cleared whenever the head is not a system error, even
                        // if the send was rejected; a system error leaves it in place.
                        if (!head.isSystemError()) {
                            TakeDishManager.clearReqId(billNO);
                        }
                        if (head.isSuccess()) {
                            // The selected dishes are cleared only on full success, and this
                            // happens on the background thread.
                            UtilClearSelectBillDish.execute(activity, billNO);
                        }
                    }
                    return result;
                }
            }

            @Override
            protected void onPostExecute(final HttpResult<String> result) {
                // The dialog is closed only if it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                if (result.isSuccess()) {
                    // The head is parsed again here because doInBackground returns the raw result,
                    // not the parsed head.
                    final XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        //判断是否打印点菜单
                        if (!forceNotPrint) {
                            // The success message is sent after the print callback, whatever the
                            // print step reports.
                            LocalPrintTicketUtil.print(activity, PrintTicketType.ORDER, billNO, new UtilCallback<String>() {
                                @Override
                                public void callback(String result) {
                                    callback.callback(SUCCESS_PREFIX + head.ResultMsg);
                                }
                            });
                        } else {
                            callback.callback(SUCCESS_PREFIX + head.ResultMsg);
                        }
                    } else {
                        // A rejection is reported without a prefix, so callers must test for
                        // SUCCESS_PREFIX to detect success.
                        callback.callback(head.ResultMsg);
                    }
                } else {
                    callback.callback(result.getMsg());
                }
            }
        }.execute(0);
    }


}
