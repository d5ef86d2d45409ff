/*
 * Device binding for this POS. It reports its name and type, and offers two payment entries when a
 * subject code is configured. It routes each payment to JalraRixPayHandler with the pay-type key
 * of the chosen entry. The printer is created lazily and reused.
 */
package com.telnevex.iorder.posdev.jalrarix;

import android.content.Context;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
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

class JalraRixPosDevice extends PosDeviceAb {
    /**
     * Each constant pairs the pay-type key sent to the cashier SDK with the name used for the
     * payment entry.
     */
    private static final KeyCharSequence PAYMENT_NAME_SCAN = new KeyCharSequence("101", "旺POS扫码");
    private static final KeyCharSequence PAYMENT_NAME_BANK = new KeyCharSequence("1", "旺POS刷卡");
    private Printer mPrinter;

    JalraRixPosDevice(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "旺POS";
    }

    @Override
    public String getType() {
        return "jalrarix";
    }

    @Override
    protected boolean onCreate() {
        return true;
    }

    @Override
    public Printer getPrinter() {
        // Built lazily once per device; JalraRixPrinter.init runs with the application context
        // before the first printer is constructed.
        if (mPrinter == null) {
            JalraRixPrinter.init(ExApplication.get());
            mPrinter = new JalraRixPrinter();
        }
        return mPrinter;
    }

    @Override
    protected List<Payment> loadSupportPayments(SystemParam param) {
        List<Payment> payments = new ArrayList<>();
        // Both entries share the configured subject code and differ only in name; with no code
        // configured the list is empty.
        if (StringUtil.isNotEmpty(param.JalraRixSubjectCode)) {
            payments.add(new Payment(param.JalraRixSubjectCode, PAYMENT_NAME_SCAN.toString()));
            payments.add(new Payment(param.JalraRixSubjectCode, PAYMENT_NAME_BANK.toString()));
        }
        return payments;
    }

    @Override
    public void pay(ExActivity activity, BillInfo bill, Payment payment, UtilCallback<String> successCallback) {
        // A random UUID without hyphens gives a 32-character trade number for each attempt.
        String tradeNo = UUID.randomUUID().toString().replace("-", "");
        BigDecimal amount = new BigDecimal(bill.getYSJE());
        // The payment is matched by name: the scan name selects key 101, and any other name falls
        // back to the card key 1.
        KeyCharSequence key = payment.getMc().equals(PAYMENT_NAME_SCAN.toString()) ? PAYMENT_NAME_SCAN : PAYMENT_NAME_BANK;
        JalraRixPayHandler.pay(activity, tradeNo, amount, Integer.valueOf(key.getKey()), successCallback);
    }
}
