/*
 * Runs an online payment for a bill through one of three code-based payment subjects. Every
 * payment first asks the server whether a pay order is already waiting. If one is, it shows the
 * waiting dialog; otherwise it opens a scanner. A scanned customer code is sent for direct
 * authorization, while the scanner's right button switches to a server-created QR code for the
 * customer to scan. Each server call runs in an HttpAsyncTask and parses the reply as XMLHeadV2,
 * and a completed payment is reported to the caller's callback with the string "success".
 */
package com.telnevex.iorder.utils.download;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.dialog.PayIn2dCodeDialog;
import com.telnevex.iorder.ui.dialog.PayOnlineWaitingDialog;
import com.telnevex.iorder.ui.handler.QRCodeScanHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 线上支付
 */
public class PayOnlineHandler {

    /**
     * Formats amounts with at most two fraction digits and no grouping or trailing zeros, so 12.50
     * becomes "12.5" and 3.456 rounds to "3.46". This text is the fee sent to the server.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");

    public static void alipay(final ExActivity activity, String billNO, BigDecimal payAmount, UtilCallback<String> successCallback) {
        pay(activity, billNO, Payment.ALIPAY_2dCODE, payAmount, successCallback);
    }

    public static void unifiedPay(final ExActivity activity, String billNO, BigDecimal payAmount, UtilCallback<String> successCallback) {
        pay(activity, billNO, Payment.UNIFIED_PAY_2dCODE, payAmount, successCallback);
    }

    public static void weixin(final ExActivity activity, String billNO, BigDecimal payAmount, UtilCallback<String> successCallback) {
        pay(activity, billNO, Payment.WEIXIN_2dCODE, payAmount, successCallback);
    }

    /**
     * Rejects a zero or negative amount with an alert before any network call, and compareTo
     * treats 0.00 as zero. When the state check finds a pay order already waiting, the waiting
     * dialog is shown and no scan starts.
     */
    private static void pay(final ExActivity activity, final String billNO, final Payment payment, final BigDecimal payAmount, final UtilCallback<String> callback) {
        if (payAmount.compareTo(BigDecimal.ZERO) <= 0) {
            AlertUtil.alert(activity, "支付金额小于等于0， 请检查");
            return;
        }

        queryPayState(activity, billNO, payment.getBh(), "正在检查支付状态...", new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean haveWaitPayOrder) {
                if (haveWaitPayOrder) {
                    showWaitUserPayDialog(activity, billNO, payment.getBh());
                } else {
                    scanAuthCodeAndPay(activity, billNO, payment, payAmount, callback);
                }
            }
        });
    }

    /**
     * Shows the waiting dialog for the bill and subject number. It is used both by the first state
     * check and by the failure path of an authorization payment.
     */
    public static void showWaitUserPayDialog(ExActivity activity, String _billNO, String _subjectNo) {
        new PayOnlineWaitingDialog.Builder(activity)
                .setBillNO(_billNO)
                .setSubjectNo(_subjectNo)
                .show();
    }

    private static void scanAuthCodeAndPay(final ExActivity activity, final String billNO, final Payment payment, final BigDecimal payAmount, final UtilCallback<String> callback) {
        QRCodeScanHandler.scan(activity,"扫码支付", "支付二维码", new UtilCallback<String>() {
            @Override
            public void callback(String authCode) {
                // The scanner hands back either the scanned code or the marker
                // "ON_RIGHT_BTN_CLICK" when its right button is pressed, and that marker selects
                // the QR-code flow instead.
                if ("ON_RIGHT_BTN_CLICK".equals(authCode)) {
                    payIn2dCode(activity, billNO, payment, payAmount, callback);
                } else {
                    payInAuthCode(activity, billNO, payment, authCode, payAmount, "正在支付中...", callback, new UtilCallback<Void>() {
                        @Override
                        public void callback(Void aVoid) {
                            // After a failed authorization the state is queried again. Only a
                            // waiting pay order leads to the waiting dialog; otherwise nothing
                            // further happens.
                            queryPayState(activity, billNO, payment.getBh(), "正在检查支付状态...", new UtilCallback<Boolean>() {
                                @Override
                                public void callback(Boolean haveWaitPayOrder) {
                                    if (haveWaitPayOrder) {
                                        showWaitUserPayDialog(activity, billNO, payment.getBh());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the progress dialog before the task starts, and onPostExecute closes it before
     * delegating to super. On success the server message is alerted and callback gets "success",
     * both only when callback is non-null. On failure the message is toasted and failureCallBack
     * is called, so it must not be null.
     */
    private static void payInAuthCode(final ExActivity activity, final String billNO, final Payment payment, String authCode, final BigDecimal payAmount, String progressMsg, final UtilCallback<String> callback, final UtilCallback<Void> failureCallBack) {
        activity.showProgressDialog(progressMsg);
        new HttpAsyncTask<String, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                String fee = DECIMAL_FORMAT.format(payAmount);
                return HttpAccess.authPay(billNO, payment.getBh(), authCode, fee);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                activity.closeProgressDialog();
                super.onPostExecute(result);
            }

            @Override
            protected void onSuccess(String data) {
                XMLHeadV2 result = XMLHeadV2.parse(data);
                if (result.isSuccess()) {
                    if (callback != null) {
                        AlertUtil.alert(activity, result.ResultMsg);
                        callback.callback("success");
                    }
                } else {
                    AlertUtil.toast(result.getResultMsg());
                    failureCallBack.callback(null);
                }
            }
        }.execute(billNO, payment.getBh(), DECIMAL_FORMAT.format(payAmount));
    }

    /**
     * Asks the server for a QR code that the customer scans, then shows it in PayIn2dCodeDialog
     * with the payment name as title. The dialog's success button cancels the dialog and then
     * reports "success" to callback when callback is set.
     */
    private static void payIn2dCode(final ExActivity activity, final String billNO, final Payment payment,
                                   final BigDecimal payAmount, final UtilCallback<String> callback) {
        activity.showProgressDialog("正在创建支付二维码...");
        new HttpAsyncTask<String, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                // The execute call below supplies the bill number, the subject number and the
                // formatted amount.
                return HttpAccess.getPay2dCode(firstParam(), secondParam(), thirdParam());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                activity.closeProgressDialog();
                super.onPostExecute(result);
            }

            @Override
            protected void onSuccess(String data) {
                XMLHeadV2 result = XMLHeadV2.parse(data);
                activity.closeProgressDialog();
                if (result.isSuccess()) {
                    try {
                        // Takes the value of the first qr_code node. A missing node or any other
                        // error lands in the catch and is shown as an alert instead of opening the
                        // dialog.
                        String qrCodeUrl = XMLHeadV2.parse(data).getNodeList("qr_code").item(0).getNodeValue();
                        new PayIn2dCodeDialog.Builder(activity)
                                .setTitle(payment.getMc())
                                .setCode2dUrl(qrCodeUrl)
                                .setPayAmount(payAmount)
                                .setSubjectNo(payment.getBh())
                                .setBillNO(billNO)
                                .setSuccessListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        if (callback != null) {
                                            callback.callback("success");
                                        }
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        AlertUtil.alert(activity, "创建支付二维码异常:" + e.getMessage());
                    }
                } else {
                    AlertUtil.toast(result.ResultMsg);
                }
            }
        }.execute(billNO, payment.getBh(), DECIMAL_FORMAT.format(payAmount));
    }

    /**
     * Queries with no progress dialog by passing a null message.
     */
    public static void queryPayState(ExActivity activity, String billNo, String subjectNo, final UtilCallback<Boolean> callback) {
        queryPayState(activity, billNo, subjectNo, null, callback);
    }

    /**
     * Reports through callback whether the server has a pay order waiting for the bill and
     * subject. callback runs only when the reply is a success and parses. A failed reply gives no
     * callback and no message, and a parse error shows an alert instead.
     */
    public static void queryPayState(final ExActivity activity, String billNo, String subjectNo, String progressMsg, final UtilCallback<Boolean> callback) {
        if (StringUtil.isNotEmpty(progressMsg)) {
            activity.showProgressDialog(progressMsg);
        }

        new HttpAsyncTask<String, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.queryPayState(firstParam(), secondParam());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                activity.closeProgressDialog();
                super.onPostExecute(result);
            }

            @Override
            protected void onSuccess(String data) {
                XMLHeadV2 result = XMLHeadV2.parse(data);
                if (result.isSuccess()) {
                    try {
                        String haveWaitPayOrder = XMLHeadV2.parse(data).getNodeList("have_wait_pay_order").item(0).getNodeValue();
                        // Only the text "true", in any letter case, counts as a waiting order; any
                        // other value, an empty one included, reports false.
                        if ("true".equalsIgnoreCase(haveWaitPayOrder)) {
                            callback.callback(true);
                        } else {
                            callback.callback(false);
                        }
                    } catch (Exception e) {
                        AlertUtil.alert(activity, "检查支付状态异常:" + e.getMessage());
                    }
                }
            }
        }.execute(billNo, subjectNo);
    }

    /**
     * Closes with no progress message by passing null.
     */
    public static void closeThirdPayOrder(ExActivity activity, String billNo, String subjectNo, final UtilCallback<Boolean> callback) {
        closeThirdPayOrder(activity, billNo, subjectNo, null, callback);
    }

    /**
     * Unlike queryPayState, the progress message is handed to the task through setProgressMsg.
     * callback receives true only on success. On failure the server message is toasted and
     * callback is not called, so it never receives false.
     */
    public static void closeThirdPayOrder(ExActivity activity, String billNo, String subjectNo, String progressMsg, final UtilCallback<Boolean> callback) {
        new HttpAsyncTask<String, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.closeThirdPayOrder(firstParam(), secondParam());
            }

            @Override
            protected void onSuccess(String data) {
                XMLHeadV2 result = XMLHeadV2.parse(data);
                if (result.isSuccess()) {
                    callback.callback(true);
                } else {
                    AlertUtil.toast(result.ResultMsg);
                }
            }
        }.setProgressMsg(progressMsg).execute(billNo, subjectNo);
    }
}
