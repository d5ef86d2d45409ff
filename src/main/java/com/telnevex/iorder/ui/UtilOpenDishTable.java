/*
 * Opens a table and reports the new bill as an OpenBillInfo. The network overloads show a progress
 * dialog, send openTable, and flag the table status for refresh. They then resolve the bill's
 * attached number through loadAttachedNumber before closing the dialog and calling onOpenCallback.
 * Any failure closes the dialog and shows an alert without a callback. The last overload makes no
 * request itself and shows an OpenTableDialog preset with the table and callback.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.OpenTableDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.List;

public class UtilOpenDishTable {

    /**
     * 开台
     */
    public static void open(final Activity activity
            , final Session session
            , final String tableNO
            , final String tableMc
            , final String attachedNumber
            , final String vipCardNumber
            , final String tableCardNO
            , final String peopleNumber
            , boolean autoAddDish
            , final UtilCallback<OpenBillInfo> onOpenCallback
    ) {
        // diningType defaults to "散餐" and salesManNO to null.
        open(activity, session, tableNO, tableMc, attachedNumber, vipCardNumber, tableCardNO, peopleNumber, "散餐"
                , autoAddDish, null
                , onOpenCallback
        );
    }

    public static void open(final Activity activity
            , final Session session
            , final String tableNO
            , final String tableMc
            , final String attachedNumber
            , final String vipCardNumber
            , final String tableCardNO
            , final String peopleNumber
            , final String diningType
            , final boolean autoAddDish
            , final String salesManNO // 服务员编号
            , final UtilCallback<OpenBillInfo> onOpenCallback
    ) {
        new AsyncTask<Integer, Void, HttpResult<String>>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                progressDialog = AbProgressDialog.show(activity, null, "开台中...");


            }

            @Override
            protected HttpResult<String> doInBackground(Integer... params) {

                // A null table card number is sent as "", but OpenBillInfo later receives
                // tableCardNO as passed, null included.
                String cardNo = tableCardNO == null ? "" : tableCardNO;

                // peopleNumber goes through String.valueOf, so null is sent as the text "null".
                return HttpAccess.openTable(session, tableNO, attachedNumber, vipCardNumber
                        , String.valueOf(peopleNumber)  // 客人数量
                        , cardNo, diningType, autoAddDish, salesManNO);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {

                        // The flag is set only on success, and because it is static it is shared
                        // beyond this call.
                        TableGroupFragment.mRefreshTableStatus = true;

                        // On success, the head's result message carries the bill number. The DTH
                        // field may be null and is resolved below.
                        final String billNO = head.ResultMsg; // 单号
                        final String cusNum = String.valueOf(peopleNumber);
                        final String billAttachNumber = head.getTextContent("DTH");

                        loadAttachedNumber(billAttachNumber, attachedNumber, billNO, new UtilCallback<String>() {
                            @Override
                            public void callback(String resultNumber) {
                                // The progress dialog stays up until the attached number is
                                // resolved, which may need a second request.
                                DialogUtils.cancel(progressDialog);
                                OpenBillInfo info = OpenBillInfo.create(tableNO, tableMc, billNO, cusNum, tableCardNO, vipCardNumber, resultNumber);
                                onOpenCallback.callback(info);
                            }
                        });

                    } else {
                        // Failure paths close the dialog and alert, and onOpenCallback is not
                        // called.
                        DialogUtils.cancel(progressDialog);
                        AlertUtil.alert(activity, head.ResultMsg);
                    }
                } else {
                    DialogUtils.cancel(progressDialog);
                    AlertUtil.alert(activity, httpResult.getMsg());
                }
            }
        }.execute(0);
    }

    /**
     * Resolves the attached number in this order: the value from the open reply whenever it is
     * non-null, even if empty; then a non-empty caller-supplied number; otherwise a lookup of the
     * bill by billNo that takes the first bill's DTH. The lookup yields "" when the reply fails,
     * reports failure or lists no bills.
     */
    static void loadAttachedNumber(String billAttachedNumber, String attachNumber, final String billNo, final UtilCallback<String> callback) {
        if (billAttachedNumber != null) {
            callback.callback(billAttachedNumber);
        } else if (StringUtil.isNotEmpty(attachNumber)) {
            callback.callback(attachNumber);
        } else {
            // onSuccess and onFailure both end by calling callback, so the caller's progress
            // dialog is closed either way.
            new HttpAsyncTask<Void, Void, String>() {
                @Override
                protected HttpResult<String> doInBackground() {
                    return HttpAccess.getBillInfoByBillNO(billNo);
                }

                @Override
                protected void onSuccess(String param) {
                    XMLHead head = XMLHead.parse(param);
                    String attachedNumber = "";
                    if (head.isSuccess()) {
                        List<BillInfo> infos = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());

                        if (infos.size() > 0) {
                            attachedNumber = infos.get(0).getDTH();
                        }
                    }

                    callback.callback(attachedNumber);
                }

                @Override
                protected void onFailure(int errCode, String errMsg) {
                    callback.callback("");
                }
            }.execute();
        }
    }


    /**
     * Builds and shows an OpenTableDialog. title and label are passed to the builder only when
     * non-empty, so null or "" leaves them unset.
     */
    public static void open(ExActivity activity, int theme, String title, String label, String tableNO, String tableMc
            , boolean autoAddDish, UtilCallback<OpenBillInfo> onOpenCallback) {

        OpenTableDialog.Builder builder = new OpenTableDialog.Builder(activity, theme)
                .setAutoAddDish(autoAddDish)
                .setDishTableNO(tableNO, tableMc)
                .setOnOpenCallback(onOpenCallback)
                ;

        if (StringUtil.isNotEmpty(label)) {
            builder.setLabel(label);
        }

        if (StringUtil.isNotEmpty(title)) {
            builder.setTitle(title);
        }

        builder.show();
    }


}
