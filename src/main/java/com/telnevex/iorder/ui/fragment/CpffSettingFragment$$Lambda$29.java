/*
 * Key9Dialog confirm listener that pairs a fragment with the static
 * _lambda$onCpffSingleBillOperatorClicked$28 and relays the dialog and its two strings.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$29 implements Key9Dialog.ConfirmBtnClickListener {
    /**
     * Captured once in the constructor; lambdaFactory$ builds a new listener object per call.
     */
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$29(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$29(cpffSettingFragment);
    }

    public void onConfirm(DialogInterface dialogInterface, String first, String second) {
        CpffSettingFragment._lambda$onCpffSingleBillOperatorClicked$28(this.arg$1, dialogInterface, first, second);
    }
}
