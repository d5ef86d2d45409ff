/*
 * Device binding that hands payment to the external cashier app by an explicit Intent and learns
 * the outcome through the host activity's result listener. One payment entry is offered when its
 * subject code is set. Each getPrinter call returns a fresh MTPosPrinter.
 */
package com.telnevex.iorder.posdev.meituan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.posdev.PosDeviceAb;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.printer.Printer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MTPosDevice extends PosDeviceAb {


    /**
     * Request code that ties the cashier result back to this listener; results with other codes
     * are ignored.
     */
    private static final int REQUEST_CODE_PAY = 0x84;


    public MTPosDevice(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "美团智能POS";
    }

    @Override
    public String getType() {
        return "meituan";
    }

    @Override
    protected boolean onCreate() {
        return true;
    }

    @Override
    public Printer getPrinter() {
        return new MTPosPrinter();
    }

    @Override
    protected List<Payment> loadSupportPayments(SystemParam param) {
        List<Payment> payments = new ArrayList<>();
        if (StringUtil.isNotEmpty(param.MeiTuanPosSubjectCode))
            payments.add(new Payment(param.MeiTuanPosSubjectCode, "美团POS支付"));
        return payments;
    }

    @Override
    public void pay(ExActivity activity, BillInfo bill, Payment payment, UtilCallback<String> successCallback) {
        // Amount in fen via intValue, so 25.50 becomes 2550 and fractions of a fen are dropped.
        Integer amountInt = new BigDecimal(bill.getYSJE()).multiply(new BigDecimal(100)).intValue();
        Intent intent = new Intent();
        //int amount 订单金额，以分为单位
        //String erp_order_id ERP订单号
        //String erp_app_id ERP的APP ID
        String tradeNo = UUID.randomUUID().toString().replace("-", "");
        intent.setComponent(new ComponentName("com.sankuai.poscashier", "com.sankuai.poscashier.activity.cashier.ErpCashierHomeActivity"));
        intent.putExtra("amount", amountInt);
        intent.putExtra("erp_order_id", tradeNo);
        intent.putExtra("erp_app_id", activity.getPackageName());
        // The listener is registered before the cashier starts, so the result cannot arrive
        // unheard; it removes itself on the first matching result.
        activity.addOnActionListener(new ExActivity.OnActionListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != REQUEST_CODE_PAY)
                    return;
                activity.removeOnActionListener(this);
                // Result codes other than -1, -2 and -3 only remove the listener and report
                // nothing.
                switch (resultCode) {
                    case -1://成功
                        // On success the caller receives the generated order number, which was
                        // also sent to the cashier as erp_order_id.
                        successCallback.callback(tradeNo);
                        break;
                    case -2://失败
                        //String reason 失败原因
                        AlertUtil.toast(data.getStringExtra("reason"));
                        break;
                    case -3://取消
                        AlertUtil.toast("取消支付");
                        break;
                }

            }
        });
        activity.startActivityForResult(intent, REQUEST_CODE_PAY);
    }
}
