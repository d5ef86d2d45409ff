/*
 * Runs a LaKaLa payment for a bill and keeps a local PayTrade record in step with it. lakalaPay
 * looks up any existing trade for the operator and bill across the LaKaLa pay types. It then
 * starts a new payment, queries a pending one, or offers to cancel a finished one. The callbacks
 * update the trade through PayTrade.success, failure or refund and report to the caller. A cancel
 * clears the payment on the server through HttpAccess.setPayment before the trade is marked
 * refunded.
 */
package com.telnevex.iorder.posdev.lakala;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.db.trade.PayType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.List;

class LaKaLaPayHandler {

    void lakalaPay(final ExActivity activity, final Payment lakalaPayment, final LakalaPayType lakalaPayType, final String billNO,
                   final String amount, final UtilCallback<String> successCallback) {

        final String operatorID = SessionHandler.readOperatorID();

        final PayTrade payTrade = readLakalaPayTrade(operatorID, billNO);
        // One-element array so the anonymous callbacks can read the trade that the no-record
        // branch creates later, because captured locals must be final.
        final PayTrade[] tradeArray = {payTrade};

        final LaKaLaPayUtil.Callback payCallback = new LaKaLaPayUtil.Callback() {
            @Override
            public boolean onCallback(String status, String msg) {
                PayTrade payTrade = tradeArray[0];

                // Status "0" is handled as success: msg is then the outside trade number, which is
                // stored on the trade and passed to successCallback.
                if ("0".equals(status)) {
                    String outTradeNo = msg;
                    PayTrade.success(payTrade, outTradeNo);
                    successCallback.callback(outTradeNo);
                } else {
                    // Any other status marks the trade failed and at most shows msg as a toast;
                    // successCallback is not called.
                    PayTrade.failure(payTrade, msg);

                    if (StringUtil.isNotEmpty(msg)) {
                        AlertUtil.toast(msg);
                    }
                }

                return true;
            }
        };

        final LaKaLaPayUtil.Callback queryCallback = new LaKaLaPayUtil.Callback() {
            @Override
            public boolean onCallback(String status, String msg) {
                PayTrade payTrade = tradeArray[0];

                if ("0".equals(status)) {
                    String outTradeNo = msg;
                    PayTrade.success(payTrade, outTradeNo);
                    // Unlike payCallback, a successful query passes the literal "success" to
                    // successCallback, not the trade number.
                    successCallback.callback("success");
                } else if ("25".equals(status)) {
                    // Status "25" marks the pending trade failed and reruns lakalaPay with the
                    // same arguments, starting again from the trade lookup.
                    PayTrade.failure(payTrade, msg);
                    lakalaPay(activity, lakalaPayment, lakalaPayType, billNO, amount, successCallback);
                } else {
                    PayTrade.failure(payTrade, msg);

                    if (StringUtil.isNotEmpty(msg)) {
                        AlertUtil.toast(msg);
                    }
                }

                return true;
            }
        };

        // Chooses by the stored trade's state; a trade that is neither new nor successful gets no
        // action in this call.
        if (payTrade == null) {
            // 没订单记录：创建订单，并支付
            PayTrade newPayTrade = PayTrade.createNew(operatorID, lakalaPayType.getPayType(), billNO);
            tradeArray[0] = newPayTrade;
            LaKaLaPayUtil.payLakala(activity, newPayTrade.tradeNo, amount, lakalaPayType, payCallback);
        } else if (payTrade.isNew()) {
            // 有新订单记录：查询订单，并处理结果
            LaKaLaPayUtil.queryLakala(activity, payTrade.tradeNo, LakalaPayType.fromPayType(payTrade.type), queryCallback);
        } else if (payTrade.isSuccess()) {
            // An already successful trade is not paid again; the user may cancel it first, and
            // paying needs a new call afterwards.
            AlertUtil.alert(activity, "拉卡拉支付提示", "拉卡拉支付已存在，撤销支付后才能继续支付。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final PayTrade payTrade = tradeArray[0];

                            LakalaPayType lakalaPayType = LakalaPayType.fromPayType(payTrade.type);

                            LaKaLaPayUtil.cancelPay(activity, payTrade.outTradeNo, lakalaPayType, new LaKaLaPayUtil.Callback() {
                                @Override
                                public boolean onCallback(String status, String msg) {
                                    // Statuses "0" and "12" both count as an accepted cancel,
                                    // after which the server-side payment is cleared.
                                    if ("0".equals(status) || isRefundResult(status)) {
                                        onCancelPaySuccess(activity, billNO, lakalaPayment.BH, new UtilCallback<String>() {
                                            @Override
                                            public void callback(String result) {
                                                if ("success".equals(result)) {
                                                    // The trade is marked refunded only when the server
                                                    // reports "success"; otherwise the returned text is
                                                    // shown as a toast.
                                                    PayTrade.refund(payTrade, "拉卡拉支付已存在，撤销支付后才能继续支付。");
                                                } else {
                                                    AlertUtil.toast(result);
                                                }
                                            }
                                        });
                                    } else {
                                        AlertUtil.toast(msg);
                                    }
                                    return true;
                                }

                                private boolean isRefundResult(String status) {
                                    return "12".equals(status);
                                }
                            });
                        }
                    }, "撤销支付", true);
        }

    }

    private PayTrade readLakalaPayTrade(String operatorID, String billNO) {
        // Checks each LaKaLa pay type in list order and returns the first stored trade, or null
        // when there is none.
        List<PayType> payTypeList = PayType.lakalaPayTypeList();

        for (PayType payType : payTypeList) {
            PayTrade payTrade = PayTrade.read(operatorID, payType, billNO);

            if (payTrade != null) {
                return payTrade;
            }
        }

        return null;
    }

    private void onCancelPaySuccess(ExActivity activity, final String billNo, final String paymentNO, final UtilCallback<String> callback) {
        new HttpAsyncTask<Void, Void, String>(activity) {

            @Override
            protected HttpResult<String> doInBackground() {
                // Runs in the background through HttpAsyncTask and clears the payment for this
                // bill and payment number on the server.
                return HttpAccess.setPayment(billNo, paymentNO, "0", "", null);
            }

            @Override
            protected void onSuccess(String result) {
                // On an unsuccessful head the raw response is passed back, so the caller compares
                // against "success" and treats anything else as a message.
                XMLHead xmlHead = XMLHead.parse(result);

                if (xmlHead.isSuccess()) {
                    callback.callback("success");
                } else {
                    callback.callback(result);
                }
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                // A transport failure passes errMsg, which the caller shows as a toast.
                callback.callback(errMsg);
            }
        }.setProgressMsg("处理中...").execute();
    }

}
