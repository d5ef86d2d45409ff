/*
 * Stateless Key9Dialog cancel listener forwarding the dialog to the static
 * _lambda$onCpffSingleBillTableNoClicked$30.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$32 implements Key9Dialog.CancelBtnClickListener {
    /**
     * Built once when the class loads; lambdaFactory$ returns it on every call.
     */
    private static final CpffSettingFragment$$Lambda$32 instance = new CpffSettingFragment$$Lambda$32();

    private CpffSettingFragment$$Lambda$32() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        CpffSettingFragment._lambda$onCpffSingleBillTableNoClicked$30(dialogInterface);
    }
}
