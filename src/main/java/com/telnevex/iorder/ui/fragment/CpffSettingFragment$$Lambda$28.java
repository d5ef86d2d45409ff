/*
 * Stateless Key9Dialog cancel listener forwarding the dialog to the static
 * _lambda$onCpffSingleBillOperatorPwdClicked$27.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$28 implements Key9Dialog.CancelBtnClickListener {
    /**
     * Single shared instance; the constructor is private, so no other class can create more.
     */
    private static final CpffSettingFragment$$Lambda$28 instance = new CpffSettingFragment$$Lambda$28();

    private CpffSettingFragment$$Lambda$28() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        CpffSettingFragment._lambda$onCpffSingleBillOperatorPwdClicked$27(dialogInterface);
    }
}
