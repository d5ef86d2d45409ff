// Stand-in for the card terminal's payment app (com.velrorio.cloudpos.payment, its MainMenuActivity),
// which only the POS maker's devices carry and no registry serves. The app starts it for a result
// to take a card or QR payment (msg_tp 0200, proc_cd 000000 / 660000), to void one (proc_cd
// 200000 / 680000, batchbillno) or to look a payment up by order number (msg_tp 0300). It answers
// as the payment app does: RESULT_OK with batchbillno (the trade's batch and bill number), or
// RESULT_CANCELED with rescode and reason. No card is ever presented here, so every payment and
// void is declined (rescode 05) unless approves() says otherwise, and a look-up finds no trade
// (rescode 25).
package com.velrorio.cloudpos.payment.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainMenuActivity extends Activity {

    private static int sBillNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle request = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        Intent result = new Intent();
        if ("0300".equals(request.getString("msg_tp"))) {
            result.putExtra("rescode", "25");
            result.putExtra("reason", "交易不存在");
            setResult(RESULT_CANCELED, result);
        } else if (approves(request)) {
            String procCd = request.getString("proc_cd");
            if (!"200000".equals(procCd) && !"680000".equals(procCd)) {
                result.putExtra("batchbillno", String.format("000001%06d", nextBillNo()));
            }
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("rescode", "05");
            result.putExtra("reason", "交易被拒绝");
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    /** Whether the card holder's bank approves the payment or void asked for. */
    protected boolean approves(Bundle request) {
        return false;
    }

    private static synchronized int nextBillNo() {
        return ++sBillNo;
    }
}
