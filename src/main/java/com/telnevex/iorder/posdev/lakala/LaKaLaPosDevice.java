/*
 * Presents the Lakala terminal to the rest of the program as a PosDeviceAb. It offers card and
 * scan payments only when a Lakala subject code is configured, and lazily creates a single
 * LakalaPrinter. Payments go to LaKaLaPayHandler, and cancellations go through
 * LaKaLaPayUtil.cancelPay, whose result codes become PosCancelPayCallback calls.
 */
package com.telnevex.iorder.posdev.lakala;

import android.content.Context;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.posdev.PosCancelPayCallback;
import com.telnevex.iorder.posdev.PosDeviceAb;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.printer.Printer;

import java.util.ArrayList;
import java.util.List;

class LaKaLaPosDevice extends PosDeviceAb {

    private LakalaPrinter mPrinter;

    LaKaLaPosDevice(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "拉卡拉POS";
    }

    @Override
    public String getType() {
        return "lakala";
    }

    @Override
    protected boolean onCreate() {
        return true;
    }

    @Override
    public Printer getPrinter() {
        // The printer is created on first use and then reused. The LakalaPrinter constructor
        // starts binding the printer service and sleeps 500 ms, so that cost is paid only on the
        // first call.
        if (mPrinter == null)
            mPrinter = new LakalaPrinter();
        return mPrinter;
    }

    @Override
    protected List<Payment> loadSupportPayments(SystemParam systemParam) {
        // With an empty LakalaSubjectCode the list stays empty and no Lakala payment is offered.
        // Otherwise both entries share that code and differ only by name, which pay() inspects.
        List<Payment> temp = new ArrayList<>();

        //支持拉卡拉在线支付
        if (StringUtil.isNotEmpty(systemParam.LakalaSubjectCode)) {
            Payment payment = new Payment(systemParam.LakalaSubjectCode, "拉卡拉\n刷卡支付");
            temp.add(payment);
            payment = new Payment(systemParam.LakalaSubjectCode, "拉卡拉\n扫码支付");
            temp.add(payment);
        }
        return temp;
    }

    @Override
    public void pay(ExActivity activity, BillInfo bill, Payment payment, UtilCallback<String> successCallback) {
        // The mode is chosen from the payment name: "拉卡拉\n扫码支付" contains "扫码" and maps to Saoma,
        // while any other name maps to ShuaKa.
        LakalaPayType payType = payment.MC.contains("扫码") ? LakalaPayType.Saoma : LakalaPayType.ShuaKa;
        LaKaLaPayHandler handler = new LaKaLaPayHandler();
        handler.lakalaPay(activity, payment, payType, bill.getBH(), bill.getYSJE(), successCallback);
    }

    @Override
    public void cancelPay(ExActivity activity, BillInfo bill, PayTrade trade, final PosCancelPayCallback callback) {
        // The stored trade type selects the cancel code, and outTradeNo is sent as the original
        // batch bill number.
        LakalaPayType payType = LakalaPayType.fromPayType(trade.type);
        String outTradeNo = trade.outTradeNo;
        LaKaLaPayUtil.cancelPay(activity, outTradeNo, payType, new LaKaLaPayUtil.Callback() {
            @Override
            public boolean onCallback(String resultCode, String attach) {
                if ("0".equals(resultCode)) {
                    callback.success();

                } else {
                    callback.error(attach);
                }
                // Returning true tells LaKaLaPayUtil the outcome was handled, so it shows no
                // failure toast of its own here.
                return true;
            }
        });
    }
}
