/*
 * Shows a bill's checkout dialog where payments can be added, removed and settled against the
 * bill's amount due. Payment tiles come from the stored payment list, with any local POS device's
 * payments moved into place and blanks added to fill the last row. A tap on a tile reloads the
 * bill from the server, then sends the payment by the matching route (card device, member card, QR
 * code, signature, coupon count or typed amount); each route ends in a server call and another
 * reload. The paid list and the button label are rebuilt from the reloaded `billInfo`, and the
 * button label decides whether a tap reloads or checks out. EventBus pay-state events for the same
 * bill also trigger a reload, which can check out on its own when nothing is left due.
 */
package com.telnevex.iorder.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.PlaySoundService;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnPayStateChangeEvent;
import com.telnevex.core.htmltag.HtmlUtil;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.CreatePlaySoundTextUtil;
import com.telnevex.core.utils.MobileInfoUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.BillInfoPaid;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.db.trade.PayType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.SaoBeiBankCardPayResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.posdev.PosCancelPayCallback;
import com.telnevex.iorder.posdev.PosDevice;
import com.telnevex.iorder.tool.GroupBuyCouponPaymentTool;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.BillInfoActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilPayBillCheckout;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.MemberCardPayHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.utils.download.PayOnlineHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 账单结账对话框
 */
public class PayBillInfoDialog extends AbDialog implements View.OnClickListener, AdapterView.OnItemClickListener, PaySimpleAdapter.OnBillPaidDelClickListener {
    /**
     * Extra keys in each paid-row map that hold the payment code and external trade number; no
     * view is bound to them, so they only carry data for row deletion.
     */
    private static final String paidNOKey = "NO";
    private static final String paidOutTradeNoKey = "OutTradeNo";
    /**
     * Must be set through the Builder before `show()`, since `onCreate` reads it at once; each
     * successful reload replaces it with the server's copy.
     */
    BillInfo billInfo;
    ExActivity activity;
    private Holder holder;
    /**
     * May stay null; every use checks for null first.
     */
    private CallbackListener mCallbackListener;

    /**
     * Backing list for the payment grid: filtered and reordered payments plus blank padding
     * entries.
     */
    private List<Payment> list = new ArrayList<Payment>();
    private ArrayAdapter adapter;

    private PaySimpleAdapter paidAdapter;
    /**
     * Holds the same `data` list that `paidAdapter` was built on, so `refreshUIFromBillInfo` can
     * clear and refill it in place.
     */
    private AdapterData paidAdapterData;

    /**
     * Private so that instances come only from the Builder, which also ties the dialog to the
     * activity's destruction.
     */
    private PayBillInfoDialog(ExActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * Builds the view, fills the payment grid and the paid list from the `billInfo` given to the
     * Builder, then does a first reload with `payOnFull` false, so opening the dialog never checks
     * out on its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.core_dialog_pay_bill_info);
        DialogUtils.setWidthRate(this, 0.95f);

        holder = InjectHandler.init(this, PayBillInfoDialog.Holder.class);

        // 初始化当前可使用的支付方式列表
        // 过滤掉不显示的支付方式
        List<Payment> paymentList = addExtPayment(DishListDataHandler.getPaymentList());
        // Padding must come after POS payments are inserted, so the blanks land at the end of the
        // grid.
        list.addAll(addEmptyPaymentIfNeed(paymentList));

        // 初始化一般按钮
        holder.pay_btn.setOnClickListener(this);

        adapter = new ArrayAdapter<Payment>(activity,
                R.layout.core_dialog_payment_list_entity, R.id.text1, list);
        holder.payment_list.setAdapter(adapter);
        holder.payment_list.setOnItemClickListener(this);

        // The paid list starts from the bill passed in; the reload below replaces its rows once
        // the server answers.
        AdapterData data = parseToData(billInfo.getDCSYLB());
        paidAdapter = new PaySimpleAdapter(activity, data.data, R.layout.core_dialog_pay_bill_info_paid_entity, data.from, data.resources);
        paidAdapter.setOnBillPaidDelClickListener(this);
        paidAdapterData = data;

        holder.bill_payment_list.setAdapter(paidAdapter);

        refreshUIBaseInfo();

        refreshBillInfo(false);

        // Registered here and unregistered only in `cancel()`, so a dialog closed another way
        // keeps receiving pay-state events.
        EventBus.getDefault().register(this);

        GroupBuyCouponPaymentTool.load();
    }

    /**
     * Pads the list in place to a multiple of three with blank payments, so the grid's last row is
     * full. For example, 7 entries give a diff of 3 - 1 = 2 and 9 entries in all; 6 entries give a
     * diff of 3, which becomes 0, so nothing is added.
     */
    @SuppressWarnings("unchecked")
    private List<Payment> addEmptyPaymentIfNeed(List<Payment> paymentList) {
        final int LINE_NUM = 3;

        int diff = LINE_NUM - (paymentList.size() % LINE_NUM);
        if (diff == LINE_NUM) {
            diff = 0;
        }

        while (diff > 0) {
            paymentList.add(new Payment("", ""));
            diff--;
        }

        return paymentList;
    }

    /**
     * Removes every payment that belongs to any known POS device, then inserts back only the
     * current device's payments. `size` is read once before the loop, so later inserts don't move
     * the thresholds.
     */
    private List<Payment> addExtPayment(List<Payment> list) {

        List<Payment> arrayList = removeLocalPosSupportPaymentList(list);

        PosDevice posDevice = LocalPosSupport.get();
        if (posDevice == null) {
            return arrayList;
        }

        List<Payment> posPaymentList = posDevice.getSupportPayments();

        // 插入第七，第四或后面
        int index = 0;
        // Worked cases: with 8 base entries, two device payments go to index 6, then to index 7 (8
        // > 7). With 5 entries they go to index 3, then 4. With 2 entries both are appended.
        int size = arrayList.size();
        for (Payment payment : posPaymentList) {
            if (size > index + 6) {
                arrayList.add(index + 6, payment);
            } else if (size > index + 3) {
                arrayList.add(index + 3, payment);
            } else {
                arrayList.add(payment);
            }
            index++;
        }

        return arrayList;
    }

    @SuppressWarnings("unchecked")
    private List<Payment> removeLocalPosSupportPaymentList(List<Payment> list) {
        // Removes from a copy while looping over the original, so the loop never sees its own list
        // change.
        List<Payment> arrayList = new ArrayList<Payment>(list);
        List<PosDevice> localPosSupportList = LocalPosSupport.getSupportDevices();
        for (Payment payment : list) {
            if (isLocalPosPayment(localPosSupportList, payment)) {
                arrayList.remove(payment);
            }
        }
        return arrayList;
    }

    /**
     * Two payments match when their `getBh()` codes are equal, checked across the payments of
     * every supported device.
     */
    private boolean isLocalPosPayment(List<PosDevice> localPosSupportList, Payment payment) {
        for (PosDevice posDevice : localPosSupportList) {
            List<Payment> payments = posDevice.getSupportPayments();
            for (Payment posPayment : payments) {
                if (posPayment.getBh().equals(payment.getBh())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills only the header texts from `billInfo`; the paid list and button label are handled by
     * `refreshUIFromBillInfo`.
     */
    private void refreshUIBaseInfo() {
        holder.title.setText(String.format("账单%s结账", billInfo.getBH()));
        holder.table_no.setText(HtmlUtil.fromHtml("<font color='#aaaaaa'>台号：</font>" + billInfo.getTMC()));
        holder.xf_bill_amount.setText(HtmlUtil.fromHtml("<font color='#aaaaaa'>消费金额：</font>" + billInfo.getXFJE() + "元"));
        holder.ys_bill_amount.setText(HtmlUtil.fromHtml("<font color='#aaaaaa'>应收金额：</font>" + billInfo.getYSJE() + "元"));
        holder.people_count.setText(HtmlUtil.fromHtml("<font color='#aaaaaa'>人数：</font>" + billInfo.getRS() + "人"));
    }

    /**
     * Removing a paid row means setting that payment code's amount to zero with an alert, once any
     * needed device or bank refund has succeeded. A row with an external trade number is handled
     * only when a stored trade is found, the code is the configured card-device code and a local
     * device exists; otherwise nothing happens.
     */
    @Override
    public void onPaidDelClick(int position) {
        HashMap<String, String> data = (HashMap<String, String>) paidAdapter.getItem(position);
        final String paymentNO = data.get(paidNOKey);
        final String outTradeNo = data.get(paidOutTradeNoKey);
        if (StringUtil.isNotEmpty(outTradeNo)) {
            final PayTrade payTrade = PayTrade.findByOutTradeNo(outTradeNo);
            if (payTrade != null && isPaymentLakala(paymentNO)) {

                PosDevice posDevice = LocalPosSupport.get();
                if (posDevice != null) {
                    // The server amount is zeroed only in the device's success callback, after the
                    // local trade record is marked refunded; on error only a toast is shown and
                    // the row stays.
                    posDevice.cancelPay(activity, billInfo, payTrade, new PosCancelPayCallback() {
                        @Override
                        public void success() {
                            PayTrade.refund(payTrade.type, outTradeNo, "用户取消付款");
                            onPaymentConfirm(paymentNO, BigDecimal.ZERO, null, true);
                        }

                        @Override
                        public void error(String msg) {
                            AlertUtil.toast(msg);
                        }
                    });
                }
            }
        } else {
            // Rows without a trade number that use the code 10202 on the device model checked here
            // need a bank refund first. The trade is looked up from the stored trade for this bill
            // and code.
            if (isCreditPayment(paymentNO) && MobileInfoUtil.isLianDiA8()) {
                PayTrade payTrade = PayTrade.findByOutTradeNo(outTradeNo);
                if (payTrade == null) {
                    payTrade = PayTrade.read(PayType.SAOBEI_CREDIT, billInfo.BH, paymentNO);
                }
                List<BillInfoPaid> paidList = billInfo.getDCSYLB();
                // `position` indexes `billInfo.getDCSYLB()` directly. That works because the
                // adapter rows were built from the same list in the same order; the size check
                // guards against a list that changed in between.
                if (payTrade != null && paidList != null && paidList.size() > position) {
                    BillInfoPaid billInfoPaid = paidList.get(position);
                    BigDecimal bigDecimal = new BigDecimal(billInfoPaid.JFJE);
                    String refundAmount = BigDecimalDisplay.toSaoBeiPayAmount(bigDecimal);
                    BillInfoActivity.refundBankCardPay(billInfo.BH, refundAmount, payTrade.outTradeNo, activity, new UtilCallback<SaoBeiBankCardPayResult>() {
                        @Override
                        public void callback(SaoBeiBankCardPayResult value) {
                            if (value.isPaySuccess()) {
                                onPaymentConfirm(paymentNO, BigDecimal.ZERO, null, true);
                            } else {
                                AlertUtil.alert(activity, value.getFailedReason());
                            }
                        }
                    });
                }
            } else {
                // Any other payment is removed by sending a zero amount.
                onPaymentConfirm(paymentNO, BigDecimal.ZERO, null, true);
            }
        }
    }

    /**
     * The `from` keys are the view resource ids turned into strings, so each row map key and its
     * target view id pair up by position in the two arrays.
     */
    private AdapterData parseToData(List<BillInfoPaid> list) {
        AdapterData adapterData = new AdapterData();
        String nameDataFromId = String.valueOf(getRID("name"));
        String amountFromId = String.valueOf(getRID("amount"));
        adapterData.from = new String[]{nameDataFromId, amountFromId};
        adapterData.resources = new int[]{getRID("name"), getRID("amount")};
        ArrayList<HashMap<String, ?>> adapterDataData = new ArrayList<HashMap<String, ?>>();
        adapterData.data = adapterDataData;
        parseBillInfoPaidList(adapterDataData, list);
        return adapterData;
    }

    /**
     * Unregisters after the base cancel, so events stop for a dialog closed through this method.
     */
    @Override
    public void cancel() {
        super.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Appends one map per paid entry, holding the name and the amount text (for example "30元")
     * under the view-id keys plus the code and trade number under the extra keys.
     */
    private void parseBillInfoPaidList(ArrayList<HashMap<String, ?>> adapterDataData, List<BillInfoPaid> list) {
        String nameDataFromId = String.valueOf(getRID("name"));
        String amountFromId = String.valueOf(getRID("amount"));
        for (BillInfoPaid billInfoPaid : list) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(nameDataFromId, billInfoPaid.KMMC);
            hashMap.put(amountFromId, String.format("%s元", billInfoPaid.JFJE));
            hashMap.put(paidNOKey, billInfoPaid.KMDM);
            hashMap.put(paidOutTradeNoKey, billInfoPaid.WBJYBH);
            adapterDataData.add(hashMap);
        }
    }

    /**
     * Delivered on the main thread. Events for other bills are ignored; a matching event reloads
     * with `payOnFull` true, so a bill paid off elsewhere can check out on its own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayStateChanged(OnPayStateChangeEvent event) {
        if (billInfo.getBH().equals(event.getBillNo())) {
            refreshBillInfo(true);
        }
    }

    /**
     * Blank padding tiles are ignored. A payment with child JSON first opens a picker, and the
     * chosen child goes down the same pay path.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final Payment payment = (Payment) adapter.getItem(position);
        if (payment == null || payment.isEmpty()) {
            return;
        }
        if (StringUtil.isNotEmpty(payment.getChildsJson())) {
            selectChildPayment(payment, new UtilCallback<Payment>() {
                @Override
                public void callback(Payment value) {
                    refreshBillAndPay(value);
                }
            });
        } else {
            refreshBillAndPay(payment);
        }
    }

    /**
     * Shows the children in a cancellable picker; the callback only runs if a child is chosen.
     */
    private void selectChildPayment(final Payment payment, UtilCallback<Payment> paymentUtilCallback) {
        List<Payment> childPayments = payment.getChildPayments();
        new PaymentSelectDialog.Builder(activity)
                .setPaymentList(childPayments)
                .setCancelable(true)
                .setCallbackListener(paymentUtilCallback)
                .show();
    }

    /**
     * Always reloads the bill first, so the amount due used below is the server's current value.
     * If the reload fails, the dialog is already cancelled and nothing is paid. The branch order
     * matters: the 10202 code and the card-device code are checked before member card, the QR
     * codes, signature, coupon and finally the typed-amount default.
     */
    final void refreshBillAndPay(final Payment payment) {
        refreshBillInfo(new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    final String paymentBH = payment.getBh();
                    // The full current amount due is what every route offers or charges by
                    // default.
                    final BigDecimal amount = new BigDecimal(billInfo.getYSJE());

                    // Shared success callback for the member card and QR routes. It reloads with
                    // `payOnFull` true and, for the two QR codes, has the paid amount spoken
                    // through `PlaySoundService`.
                    UtilCallback<String> successCallback = new UtilCallback<String>() {
                        @Override
                        public void callback(String value) {
                            refreshBillInfo(true);
                            if (paymentBH.equals(Payment.WEIXIN_2dCODE.getBh()) || paymentBH.equals(Payment.ALIPAY_2dCODE.getBh())) {
                                String playAmount = CreatePlaySoundTextUtil.toString(amount);
                                PlaySoundService.startService(getActivity(), playAmount, paymentBH);
                            }
                        }
                    };

                    if (isCreditPayment(paymentBH) && MobileInfoUtil.isLianDiA8()) {
                        payInSaoBeiCreditCard(amount, billInfo.BH, paymentBH);
                    } else if (isPaymentLakala(payment.BH)) {
                        PosDevice posDevice = LocalPosSupport.get();
                        // The device must both exist and report the exact type string; otherwise a
                        // toast says this machine isn't that device and nothing is paid.
                        if (posDevice != null && "lakala".equals(posDevice.getType())) {
                            posDevice.pay(activity, billInfo, payment, new UtilCallback<String>() {
                                @Override
                                public void callback(String value) {
                                    onPaymentConfirm(payment.BH, amount, value, false);
                                }
                            });
                        } else {
                            AlertUtil.toast("本机不是拉卡拉设备");
                        }
                    } else if (Payment.isMemberCard(payment.BH)) {
                        // Member card payment is left to `MemberCardPayHandler`, which gets the
                        // whole bill rather than an amount.
                        MemberCardPayHandler.pay(activity, billInfo, successCallback);
                    } else if (payment.getBh().equals(Payment.ALIPAY_2dCODE.getBh())) {
                        PayOnlineHandler.alipay(activity, billInfo.getBH(), amount, successCallback);
                    } else if (payment.getBh().equals(Payment.WEIXIN_2dCODE.getBh())) {
                        PayOnlineHandler.weixin(activity, billInfo.getBH(), amount, successCallback);
                    } else if (payment.getBh().equals(Payment.UNIFIED_PAY_2dCODE.getBh())) {
                        PayOnlineHandler.unifiedPay(activity, billInfo.BH, amount, successCallback);
                    } else if (payment.isNeedSignPayment()) {
                        showSignDialog(amount, payment.getMc(), paymentBH);
                    } else if (GroupBuyCouponPaymentTool.is(payment.getBh())) {
                        // Group-buy coupons are sent as a count (default 1) instead of an amount;
                        // the server works out the value.
                        final String title = "请输入团购券兑换张数";
                        showInputCountDialog(title, 1, new UtilCallback<Integer>() {
                            @Override
                            public void callback(Integer count) {
                                new HttpAsyncTask<Void, Void, String>(activity) {
                                    @Override
                                    protected HttpResult<String> doInBackground() {
                                        return HttpAccess.useGroupBuyCoupon(billInfo.getBH(), payment.getBh(), count);
                                    }

                                    @Override
                                    protected void onSuccess(String result) {
                                        XMLHead head = XMLHead.parse(result);
                                        // On success the bill is reloaded with `payOnFull` true,
                                        // which can trigger auto checkout; on failure the server
                                        // message is shown.
                                        if (head.isSuccess()) {
                                            refreshBillInfo(head.isSuccess());
                                        } else {
                                            AlertUtil.alert(PayBillInfoDialog.this.activity, head.ResultMsg);
                                        }
                                    }
                                }.setProgressMsg("处理中...").execute();
                            }
                        });
                    } else {
                        BigDecimal addAmount = BigDecimal.ZERO;
                        // For codes that start with "101" the amount already recorded under that
                        // code is added to the typed amount, so a single total is sent for that
                        // code.
                        if (payment.getBh().startsWith("101")) {
                            addAmount = getAlreadyPaymentAmount(payment.getBh());
                        }
                        showInputAmountDialog(amount, addAmount, payment);
                    }
                }
            }
        });
    }

    /**
     * Returns the amount of the last paid entry whose code matches and whose amount text isn't
     * empty, not a sum; it returns zero when nothing matches or there is no bill or paid list. For
     * example, one entry of "20" for the code gives 20.
     */
    private BigDecimal getAlreadyPaymentAmount(String paymentCode) {
        if (billInfo == null || billInfo.getDCSYLB() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = BigDecimal.ZERO;
        List<BillInfoPaid> alreadyPayList = billInfo.getDCSYLB();
        for (BillInfoPaid billInfoPaid : alreadyPayList) {
            if (paymentCode.equals(billInfoPaid.KMDM) && StringUtil.isNotEmpty(billInfoPaid.JFJE)) {
                bigDecimal = new BigDecimal(billInfoPaid.JFJE);
            }
        }
        return bigDecimal;
    }

    /**
     * With a non-null default, empty input uses the default (for example 1); the hint shows that
     * default. Decimals are turned off in the keypad, so the text is parsed as an integer.
     */
    private void showInputCountDialog(String title, final Integer defaultCount, final UtilCallback<Integer> callback) {
        final Key9Dialog.ConfirmBtnClickListener confirmBtnClickListener = new Key9Dialog.ConfirmBtnClickListener() {
            /**
             * 确认按钮单击.
             * @param text      输入框文本
             * @param textHint  输入框提示
             */
            public void onConfirm(DialogInterface dialog, String text, String textHint) {
                // This check only applies when no default was given, since otherwise empty input
                // falls back to the default.
                if (defaultCount ==null && StringUtil.isEmpty(text)) {
                    AlertUtil.alert(activity, "请输入正确的数值");
                    return;
                }
                DialogUtils.Cancel(dialog);
                Integer count = defaultCount;
                if (StringUtil.isNotEmpty(text)) {
                    count = Integer.parseInt(text);
                }
                callback.callback(count);
            }
        };
        new Key9Dialog.Builder(activity, 0).notCloseOnPause()
                .setTitle(title)
                .setCanDot(false)
                .setTextHint(defaultCount == null ? "" : String.valueOf(defaultCount))
                .setCanNull(true)
                .setCancelable(false)
                .setConfirmListener(confirmBtnClickListener)
                .build().show();
    }

    /**
     * Signature payments always charge the full amount due. The signature picture goes to the
     * server with the payment, and no success alert is shown.
     */
    public void showSignDialog(final BigDecimal needPayAmount, final String paymentName, final String paymentCode) {
        SignNameDialog.newBuilder(activity)
                .setPaymentName(paymentName)
                .setNeedPayAmount(BigDecimalDisplay.toRMB(needPayAmount))
                .setOnSignedListener(new UtilCallback<String>() {
                    @Override
                    public void callback(String signPicture) {
                        onPaymentConfirm(paymentCode, needPayAmount, null, signPicture, false, false);
                    }
                }).show();
    }

    /**
     * The keypad defaults to the full amount due, shown as the hint, and the final amount sent is
     * input plus `addAmount`. For example, amount due 50, input "30" and `addAmount` 20 send 50.
     * If a local POS device supports this payment, its payment flow starts 50 ms after the keypad
     * opens.
     */
    private void showInputAmountDialog(final BigDecimal amount, final BigDecimal addAmount, final Payment payment) {
        final Key9Dialog.ConfirmBtnClickListener confirmBtnClickListener = new Key9Dialog.ConfirmBtnClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, String text, String textHint) {
                // Empty input means the full amount due. Text that `BigDecimal` can't parse keeps
                // the keypad open, with a toast.
                BigDecimal inputAmount = amount;
                if (StringUtil.isNotEmpty(text)) {
                    try {
                        inputAmount = new BigDecimal(text);
                    } catch (Exception e) {
                        AlertUtil.toast("输入支付金额错误");
                        return;
                    }
                }
                // The keypad is built with `setCancelable(false)`, so it is made cancellable
                // before being closed.
                DialogUtils.MakeCanCancelDialog(dialog);
                DialogUtils.cancel(dialog);
                onPaymentConfirm(payment.getBh(), inputAmount.add(addAmount), null, null, false, true);
            }
        };
        final Key9Dialog dialog = new Key9Dialog.Builder(activity, 0).notCloseOnPause()
                .setTitle("请输入" + payment.getMc() + "支付金额")
                .setCanDot(true)
                .setTextHint(billInfo.getYSJE())
                .setCanNull(true)
                .setCancelable(false)
                .setConfirmListener(confirmBtnClickListener)
                .build();
        dialog.show();

        final PosDevice posDevice = LocalPosSupport.get();
        if (posDevice != null && posDevice.hasPayment(payment)) {
            // The delay lets the keypad show before the device flow starts. When the device
            // reports success, the keypad's own confirm runs with the full amount due as input, so
            // `addAmount` still applies.
            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    posDevice.pay(activity, billInfo, payment, new UtilCallback<String>() {
                        @Override
                        public void callback(String value) {
                            confirmBtnClickListener.onConfirm(dialog, billInfo.getYSJE(), "");
                        }
                    });
                }
            }, 50);
        }
    }

    /**
     * Starts the bank card activity with the amount in the format
     * `BigDecimalDisplay.toSaoBeiPayAmount` gives. Results whose order number isn't this bill are
     * dropped without a message.
     */
    public void payInSaoBeiCreditCard(final BigDecimal amount, final String billNumber, final String paymentCode) {
        String bankPayAmount = BigDecimalDisplay.toSaoBeiPayAmount(amount);
        BillInfoActivity.startBankCarPayActivity(billNumber, bankPayAmount, activity, new UtilCallback<SaoBeiBankCardPayResult>() {
            @Override
            public void callback(SaoBeiBankCardPayResult value) {
                String orderNumber = value.getOrderNumber();
                if (!billNumber.equals(orderNumber)) {
                    return;
                }
                if (value.isPaySuccess()) {
                    String accountName = SessionHandler.readOperatorID();
                    // The local trade record is written before the server call, and the trace
                    // number becomes the external trade number that row deletion looks up later.
                    PayTrade.success(accountName, PayType.SAOBEI_CREDIT, billNumber, value.getTraceNo(), paymentCode);
                    onPaymentConfirm(paymentCode, amount, value.getTraceNo(), false);
                } else {
                    final String failedReason = value.getFailedReason();
                    // A failure message that asks for sign-in ("签到") starts sign-in and, if that
                    // succeeds, retries the whole payment by calling this method again; every
                    // other failure is only shown.
                    if (failedReason.contains("签到")) {
                        BillInfoActivity.signIn(activity, new UtilCallback<Boolean>() {
                            @Override
                            public void callback(Boolean value) {
                                if (value) {
                                    payInSaoBeiCreditCard(amount, billNumber, paymentCode);
                                } else {
                                    AlertUtil.alert(activity, "扫呗支付签到失败，请重启机器或联系扫呗");
                                }
                            }
                        });
                    } else {
                        AlertUtil.alert(activity, "刷卡支付失败， 原因：" + failedReason);
                    }
                }
            }
        });
    }

    /**
     * Static cache shared by all dialogs for the process's lifetime; once set, even to "", the
     * system parameter is never read again.
     */
    private static String mLakalaPaymentCode;

    /**
     * Compares against the card-device subject code from the system parameters, falling back to ""
     * when the parameter or field is missing.
     */
    final boolean isPaymentLakala(String paymentNO) {

        if (mLakalaPaymentCode == null) {
            SystemParam systemParam = SystemParamLoader.read();
            if (systemParam != null) {
                mLakalaPaymentCode = systemParam.LakalaSubjectCode;
            }
            if (mLakalaPaymentCode == null) {
                mLakalaPaymentCode = "";
            }
        }

        return mLakalaPaymentCode.equals(paymentNO);
    }

    private boolean isCreditPayment(String paymentNO) {
        return "10202".equals(paymentNO);
    }

    /**
     * Sends one payment code and amount to the server; a zero amount is what row deletion uses. A
     * failure always shows an alert, with a retry hint for the card-device code; a success shows
     * one only when `alertMsg` is true. In every case the bill is reloaded, with auto checkout
     * allowed only when the server reported success.
     */
    private void onPaymentConfirm(String paymentNO, BigDecimal amount, String outTradeNo, String signPicture, final boolean alertMsg, boolean settleOnPayDoneForce) {
        final String payNo = paymentNO;
        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.setPayment(billInfo.getBH(), payNo, amount.toString(), outTradeNo, signPicture);
            }

            @Override
            protected void onSuccess(String result) {

                final XMLHead head = XMLHead.parse(result);

                boolean realAlertMsg = true;
                String alertMessage = head.ResultMsg;
                if (head.isSuccess()) {
                    realAlertMsg = alertMsg;
                } else if (isPaymentLakala(payNo)) {
                    // 拉卡拉支付失败时提示重新退款
                    alertMessage = alertMessage + "\n请重新点击拉卡拉支付退款。";
                }

                // With an alert, the reload waits until the alert is dismissed.
                if (realAlertMsg) {
                    AlertUtil.alert(PayBillInfoDialog.this.activity, alertMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshBillInfo(head.isSuccess());
                        }
                    });
                } else {
                    refreshBillInfo(head.isSuccess());
                }
            }
        }.setProgressMsg("处理中...").execute();
    }

    /**
     * Shorthand without a signature picture.
     */
    private void onPaymentConfirm(String paymentNO, BigDecimal amount, String outTradeNo, boolean alertMsg) {
        onPaymentConfirm(paymentNO, amount, outTradeNo, null, alertMsg, false);
    }

    /**
     * Reloads the bill by number and replaces `billInfo`. It checks out instead of redrawing only
     * when `payOnFull` is true, the auto-settle setting is on and the amount due compares equal to
     * zero (so "0.00" counts). An empty result or a server error closes the dialog and reports
     * `onError`.
     */
    private void refreshBillInfo(final boolean payOnFull) {
        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getBillInfoByBillNO(billInfo.getBH());
            }

            @Override
            protected void onSuccess(String result) {
                final XMLHead head = XMLHead.parse(result);
                if (head.isSuccess()) {
                    // Only the first bill in the response is used.
                    List<BillInfo> infoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                    if (infoList.size() > 0) {
                        billInfo = infoList.get(0);


                        boolean settleOnPayDone = ParamSettingFragment.isSettleOnPayDone();
                        if (settleOnPayDone && payOnFull && billInfo.getYSJEDecimal().compareTo(BigDecimal.ZERO) == 0) {
                            // 当付款方式金额付完时，应收金额为0则自动结账
                            checkout(false);
                        } else {
                            refreshUIFromBillInfo();
                        }
                    } else {
                        // The dialog is closed before the listener is told, so the listener sees
                        // it already cancelled.
                        PayBillInfoDialog.this.cancel();
                        if (mCallbackListener != null) {
                            mCallbackListener.onError("无效的账单号");
                        }
                    }
                } else {
                    PayBillInfoDialog.this.cancel();
                    if (mCallbackListener != null) {
                        mCallbackListener.onError(head.ResultMsg);
                    }
                }
            }
        }.setProgressMsg("刷新中...", 1000).execute();
    }

    /**
     * Same reload without auto checkout. The UI is always redrawn on success, and the callback
     * always gets a result: true after the redraw, false after the dialog is already cancelled.
     */
    private void refreshBillInfo(final UtilCallback<Boolean> callback) {
        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getBillInfoByBillNO(billInfo.getBH());
            }

            @Override
            protected void onSuccess(String result) {
                final XMLHead head = XMLHead.parse(result);
                if (head.isSuccess()) {
                    List<BillInfo> infoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                    if (infoList.size() > 0) {
                        billInfo = infoList.get(0);
                        refreshUIFromBillInfo();
                        callback.callback(true);
                    } else {
                        PayBillInfoDialog.this.cancel();
                        callback.callback(false);
                        if (mCallbackListener != null) {
                            mCallbackListener.onError("无效的账单号");
                        }
                    }
                } else {
                    PayBillInfoDialog.this.cancel();
                    callback.callback(false);
                    if (mCallbackListener != null) {
                        mCallbackListener.onError(head.ResultMsg);
                    }
                }
            }
        }.setProgressMsg("账单信息获取中", 1000).execute();
    }

    /**
     * Rebuilds the paid list inside the adapter's own list object and sets the button label, which
     * `onPayBtnClicked` later reads as state.
     */
    private void refreshUIFromBillInfo() {
        // Cast back to `ArrayList`: `parseToData` created this exact list, so clearing it changes
        // what `paidAdapter` shows.
        ArrayList<HashMap<String, ?>> dataData = (ArrayList<HashMap<String, ?>>) paidAdapterData.data;
        dataData.clear();
        refreshUIBaseInfo();
        parseBillInfoPaidList(dataData, billInfo.DCSYLB);
        paidAdapter.notifyDataSetChanged();

        // A zero amount due makes the button check out; any other amount, including a negative
        // one, makes it a reload button.
        if (billInfo.getYSJEDecimal().compareTo(BigDecimal.ZERO) == 0) {
            holder.tv_pay_btn.setText("结账");
        } else {
            holder.tv_pay_btn.setText("刷新付款方式");
        }

        // The paid section is hidden whenever the list has no rows.
        if (paidAdapter.getCount() > 0) {
            holder.ll_bill_payment_list.setVisibility(View.VISIBLE);
        } else {
            holder.ll_bill_payment_list.setVisibility(View.GONE);
        }
    }

    /**
     * Only the pay button is wired to this listener; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == getRID("pay_btn")) {
            onPayBtnClicked();
        }
    }

    /**
     * Closes the dialog and reports `onCancel`; it goes through `cancel()`, so EventBus
     * unregistration happens too.
     */
    private void onCancelBtnClicked() {
        cancel();
        if (mCallbackListener != null) {
            mCallbackListener.onCancel();
        }
    }

    /**
     * Works from the label set by `refreshUIFromBillInfo`, so changing either label string in one
     * place breaks the other.
     */
    private void onPayBtnClicked() {
        String text = holder.tv_pay_btn.getText().toString();
        if ("刷新付款方式".equals(text)) {
            refreshBillInfo(false);
        } else {
            checkout(false);
        }
    }

    /**
     * The checkout result is a string that starts with "success:" or "failure:", and the text
     * after the prefix is shown to the user.
     */
    private void checkout(Boolean isQuick) {
        UtilPayBillCheckout.checkout(activity, billInfo.getBH(), isQuick, new UtilCallback<String>() {
            @Override
            public void callback(String value) {
                if (value.startsWith("success:")) {
                    DialogUtils.cancel(PayBillInfoDialog.this);
                    AlertUtil.toast(value.substring("success:".length()));
                    // Sets a static flag in `TableGroupFragment` before the listener is told of
                    // success.
                    TableGroupFragment.mRefreshTableStatus = true;
                    if (mCallbackListener != null) {
                        mCallbackListener.onPaySuccess(billInfo);
                    }
                } else {
                    AlertUtil.alert(activity, value.substring("failure:".length()));
                }
            }
        });
    }

    /**
     * Closes the dialog as a user cancel, with the listener's `onCancel`.
     */
    public void on_fav_close_click() {
        onCancelBtnClicked();
    }

    public static class Holder implements VHolder {
        public TextView title;

        public TextView table_no;
        public TextView xf_bill_amount;
        public TextView ys_bill_amount;
        public TextView people_count;
        public TextView tv_pay_btn;

        @VInjectClick
        public View fav_close;
        public View pay_btn;

        public GridView payment_list;

        public View ll_pay_method_title;
        public View ll_payed_title;
        public View ll_bill_payment_list;

        public ListView bill_payment_list;
    }

    /**
     * Creates the dialog at construction. `setBillInfo` must be called before `show()`, since
     * `onCreate` reads the bill at once.
     */
    public static class Builder {
        private PayBillInfoDialog dialog;

        /**
         * Registers the dialog with `DialogUtils.closeOnDestroy` for the given activity.
         */
        public Builder(ExActivity activity, int themeId) {
            dialog = new PayBillInfoDialog(activity, themeId);
            DialogUtils.closeOnDestroy(activity, dialog);
        }

        public Builder setBillInfo(BillInfo billInfo) {
            dialog.billInfo = billInfo;
            return this;
        }

        public Builder setCancelable(Boolean value) {
            dialog.setCancelable(value);
            return this;
        }

        public Builder setCallbackListener(CallbackListener callbackListener) {
            dialog.mCallbackListener = callbackListener;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }
    }

    /**
     * `onError` receives either the fixed invalid-bill text or the server's result message;
     * `onPaySuccess` receives the last reloaded bill.
     */
    public interface CallbackListener {
        void onCancel();

        void onError(String title);

        void onPaySuccess(BillInfo billInfo);
    }

    /**
     * Arguments for `PaySimpleAdapter`: the row maps, their keys, and the view ids at the same
     * positions.
     */
    public static class AdapterData {
        /**
         * Built as an `ArrayList` of `HashMap`s by `parseToData`; `refreshUIFromBillInfo` and
         * `onPaidDelClick` cast back to those types.
         */
        List<? extends Map<String, ?>> data;
        String[] from;
        int[] resources;
    }
}
