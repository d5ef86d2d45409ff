/*
 * Adapts a GetBillConsumerTask to ConsumerTypesDialog.CallbackListener. lambdaFactory$ wraps the
 * task, and each onCallback forwards the dialog and the list it receives, together with that task,
 * to the static GetBillConsumerTask._lambda$onPostExecute$0.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;

import com.telnevex.iorder.dialog.ConsumerTypesDialog;

import java.util.List;

final class BillInfoActivity$GetBillConsumerTask$$Lambda$1 implements ConsumerTypesDialog.CallbackListener {
    private final BillInfoActivity.GetBillConsumerTask task;

    /**
     * The private constructor leaves lambdaFactory$ as the only way to build an instance.
     */
    private BillInfoActivity$GetBillConsumerTask$$Lambda$1(BillInfoActivity.GetBillConsumerTask getBillConsumerTask) {
        this.task = getBillConsumerTask;
    }

    public static ConsumerTypesDialog.CallbackListener lambdaFactory$(BillInfoActivity.GetBillConsumerTask getBillConsumerTask) {
        return new BillInfoActivity$GetBillConsumerTask$$Lambda$1(getBillConsumerTask);
    }

    public void onCallback(Dialog dialog, List list) {
        BillInfoActivity.GetBillConsumerTask._lambda$onPostExecute$0(this.task, dialog, list);
    }
}
