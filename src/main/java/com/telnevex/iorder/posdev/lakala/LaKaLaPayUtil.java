/*
 * Drives the external Lakala payment app through explicit intents for three operations: payment,
 * result query and cancellation. Each method fills a Bundle of string fields and launches the app
 * with its own request code. It then registers an ExActivity.OnActionListener that picks its own
 * result out of the host activity's onActivityResult calls. The outcome goes to Callback in one of
 * three forms. Success gives "0" plus the batch bill number, or an empty string for a cancel. A
 * failure gives the app's rescode and reason, and a launch that throws gives "-1". LakalaPayType
 * supplies the pay_tp and proc_cd values that each call sends.
 */
package com.telnevex.iorder.posdev.lakala;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.QQBuglyUtil;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.download.TxnDetail;

class LaKaLaPayUtil {
    /**
     * Distinct request codes let each listener tell its own result apart from the other two
     * operations and from unrelated activity results.
     */
    private static final int REQ_FOR_LAKALA_PAY = 2913;
    private static final int REQ_FOR_LAKALA_QUERY = 2914;
    private static final int REQ_FOR_LAKALA_CANCEL = 2915;

    /**
     * <p>
     * 刷卡:交易码["proc_cd"] "000000" 撤销码["proc_cd"] "200000"
     * <p>
     * 扫码:交易码["proc_cd"] "660000" 撤销码["proc_cd"] "680000"
     *
     */
    public static void payLakala(final ExActivity activity, String orderNo, String amount, LakalaPayType payType, final Callback callback) {
        // Parsing always fails because the text begins with "orderNo:". The
        // NumberFormatException's message therefore carries the order number and amount into
        // QQBuglyUtil.reportInThread. If that report itself throws, the payment app is never
        // launched and the callback gets "-1".
        try {
            //有意解析失败，把订单号和金额上报
            int temp = Integer.parseInt("orderNo:" + orderNo
                    + "amount" + amount);
        } catch (Exception e) {
            try {
                QQBuglyUtil.reportInThread(e);
            } catch (Exception e1) {
                callback.onCallback("-1", "此设备中没有安装拉卡拉程序");
                return;
            }
        }
        // Any exception while building or launching the intent ends in the catch below as "-1".
        // One example is ActivityNotFoundException when no activity matches the component.
        try {
            //手动创建组件
            ComponentName componentName = new ComponentName(
                    "com.velrorio.cloudpos.payment",
                    "com.velrorio.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            //将组件赋值给intent
            intent.setComponent(componentName);
            // Example: a scan payment sends msg_tp "0200", pay_tp "1" and proc_cd "660000", while
            // a card payment sends pay_tp "0" and proc_cd "000000". amt and order_no are passed
            // through unchanged.
            Bundle bundle = new Bundle();
            //消息类型设置为交易
            bundle.putString("msg_tp", "0200");
            //设置交易类型
            bundle.putString("pay_tp", payType.getPayTp());
            //设置处理码
            bundle.putString("proc_tp", "00");
            bundle.putString("proc_cd", payType.getPayCd());
            //设置交易金额
            bundle.putString("amt", amount);
            //设置订单号
            bundle.putString("order_no", orderNo);
            //设置包名
            bundle.putString("appid", activity.getPackageName());
            //设置时间戳
            bundle.putString("time_stamp", "" + System.currentTimeMillis());
            //设置商品明细单价
            bundle.putString("order_info", "订单商品明细单价");

            intent.putExtras(bundle);
            activity.startActivityForResult(intent, REQ_FOR_LAKALA_PAY);

            // The listener stays attached to the host activity until it sees REQ_FOR_LAKALA_PAY,
            // so results for other request codes leave it in place.
            activity.addOnActionListener(new ExActivity.OnActionListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == REQ_FOR_LAKALA_PAY) {
                        activity.removeOnActionListener(this);
                        // A missing intent or missing extras become an empty Bundle, so the
                        // lookups below yield null instead of throwing.
                        Bundle bundle = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
                        boolean callbackDeal = false;
                        // Only -2, RESULT_CANCELED (0) and RESULT_OK (-1) are handled; any other
                        // result code calls no callback at all.
                        switch (resultCode) {
                            case -2:
                            case Activity.RESULT_CANCELED:    //失败
                                String reason = bundle.getString("reason");
                                String rescode = bundle.getString("rescode");
                                // The callback's return value decides the toast: true means it
                                // dealt with the failure itself. Example: resultCode -2 with a
                                // non-empty reason and a callback returning false shows that
                                // reason as a toast.
                                if (callback != null) {
                                    callbackDeal = callback.onCallback(rescode, reason);
                                }
                                if (!callbackDeal && StringUtil.isNotEmpty(reason))
                                    AlertUtil.toast(reason);
                                break;
                            case Activity.RESULT_OK:  //支付成功
                                if (callback != null) {
                                    String batchbillno = bundle.getString("batchbillno");
                                    // When the app returns no batchbillno directly, it is taken
                                    // from the txndetail JSON parsed into TxnDetail.
                                    if (StringUtil.isEmpty(batchbillno)) {
                                        String txndetail = bundle.getString("txndetail");
                                        TxnDetail detail = GsonUtil.fromJson(txndetail, TxnDetail.class);
                                        batchbillno = detail.getBatchBillNo();
                                    }
                                    // The callback's return value is ignored on success.
                                    callback.onCallback("0", batchbillno);
                                }
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            callback.onCallback("-1", "此设备中没有安装拉卡拉程序");
        }
    }

    /**
     * 查询交易结果
     */
    public static void queryLakala(final ExActivity activity, String orderNo, LakalaPayType payType, final Callback callback) {
        try {
            //手动创建组件
            ComponentName componentName = new ComponentName(
                    "com.velrorio.cloudpos.payment",
                    "com.velrorio.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            //将组件赋值给intent
            intent.setComponent(componentName);
            Bundle bundle = new Bundle();
            //消息类型设置为查询结果
            bundle.putString("msg_tp", "0300");
            //设置交易类型
            bundle.putString("pay_tp", payType.getPayTp());
            //查询
            bundle.putString("order_no", orderNo);
            //设置包名
            bundle.putString("appid", activity.getPackageName());

            intent.putExtras(bundle);
            activity.startActivityForResult(intent, REQ_FOR_LAKALA_QUERY);

            activity.addOnActionListener(new ExActivity.OnActionListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This listener detaches on the first activity result it receives, before the
                    // request code is compared.
                    activity.removeOnActionListener(this);
                    if (requestCode == REQ_FOR_LAKALA_QUERY) {
                        Bundle bundle = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
                        boolean callbackDeal = false;
                        switch (resultCode) {
                            case -2:
                            case Activity.RESULT_CANCELED:    //失败
                                String reason = bundle.getString("reason");
                                String rescode = bundle.getString("rescode");
                                if (callback != null) {
                                    callbackDeal = callback.onCallback(rescode, reason);
                                }
                                if (!callbackDeal && StringUtil.isNotEmpty(reason))
                                    AlertUtil.toast(reason);
                                break;
                            case Activity.RESULT_OK:  //查询成功
                                if (callback != null) {
                                    // As with payment, the bill number comes from batchbillno, or
                                    // else from the one inside txndetail.
                                    String batchbillno = bundle.getString("batchbillno");
                                    if (StringUtil.isEmpty(batchbillno)) {
                                        String txndetail = bundle.getString("txndetail");
                                        TxnDetail detail = GsonUtil.fromJson(txndetail, TxnDetail.class);
                                        batchbillno = detail.getBatchBillNo();
                                    }
                                    callback.onCallback("0", batchbillno);
                                }
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            callback.onCallback("-1", "此设备中没有安装拉卡拉程序");
        }
    }

    /**
     * 撤销
     */
    public static void cancelPay(final ExActivity activity, String outTradeNo, LakalaPayType payType, final Callback callback) {
        try {
            //手动创建组件
            ComponentName componentName = new ComponentName(
                    "com.velrorio.cloudpos.payment",
                    "com.velrorio.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            //将组件赋值给intent
            intent.setComponent(componentName);
            Bundle bundle = new Bundle();
            //消息类型设置为交易
            bundle.putString("msg_tp", "0200");
            //设置交易类型
            bundle.putString("pay_tp", payType.getPayTp());
            //撤销
            bundle.putString("proc_tp", "00");
            bundle.putString("proc_cd", payType.getCancelPayCd());
            //支付原始交易流水号
            bundle.putString("batchbillno", outTradeNo);
            //设置包名
            bundle.putString("appid", activity.getPackageName());
            //设置时间戳
            bundle.putString("time_stamp", "" + System.currentTimeMillis());

            intent.putExtras(bundle);
            activity.startActivityForResult(intent, REQ_FOR_LAKALA_CANCEL);
            // The progress dialog is shown after the launch and is dismissed only when a
            // REQ_FOR_LAKALA_CANCEL result arrives.
            final AbProgressDialog progressDialog = AbProgressDialog.show(activity, "", "正在撤销中...");

            activity.addOnActionListener(new ExActivity.OnActionListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == REQ_FOR_LAKALA_CANCEL) {
                        progressDialog.cancel();
                        activity.removeOnActionListener(this);
                        Bundle bundle = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
                        boolean callbackDeal = false;
                        switch (resultCode) {
                            case -2:
                            case Activity.RESULT_CANCELED:    //失败
                                String reason = bundle.getString("reason");
                                String rescode = bundle.getString("rescode");
                                if (callback != null) {
                                    callbackDeal = callback.onCallback(rescode, reason);
                                }
                                if (!callbackDeal && StringUtil.isNotEmpty(reason))
                                    AlertUtil.toast(reason);
                                break;
                            case Activity.RESULT_OK:  //撤销成功
                                if (callback != null) {
                                    // A successful cancel reports an empty attach, not a bill
                                    // number.
                                    callback.onCallback("0", "");
                                }
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            callback.onCallback("-1", "此设备中没有安装拉卡拉程序");
        }
    }


    /**
     * Implementations return true when they have handled a failure themselves, which suppresses
     * the reason toast. attach holds the batch bill number on payment or query success, the app's
     * reason on failure, and the error text when the code is "-1".
     */
    public interface Callback {
        /**
         * resultCode:
         * 0 ----操作成功
         */
        public boolean onCallback(String resultCode, String attach);
    }

}
