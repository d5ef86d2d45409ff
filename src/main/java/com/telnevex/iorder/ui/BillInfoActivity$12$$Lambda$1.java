/*
 * Click listener for the success alert of BillInfoActivity$12; a click calls
 * _lambda$onPostExecute$0 on the captured task, which reloads the activity's bill dish list.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

final class BillInfoActivity$12$$Lambda$1 implements DialogInterface.OnClickListener {
    private final BillInfoActivity$12 task;

    private BillInfoActivity$12$$Lambda$1(BillInfoActivity$12 task) {
        this.task = task;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BillInfoActivity$12 task) {
        return new BillInfoActivity$12$$Lambda$1(task);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BillInfoActivity$12._lambda$onPostExecute$0(this.task, dialog, which);
    }
}
