/*
 * Connects a Key9Dialog confirm button to one CpffSettingFragment, forwarding to the static
 * _lambda$onCpffScreenDensitySettingClicked$10.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$11 implements Key9Dialog.ConfirmBtnClickListener {
    /**
     * Fragment captured at creation; every confirm from this listener goes to this same instance.
     */
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$11(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$11(cpffSettingFragment);
    }

    /**
     * Both strings from the dialog reach the handler unchanged and in the same order.
     */
    public void onConfirm(DialogInterface dialogInterface, String first, String second) {
        CpffSettingFragment._lambda$onCpffScreenDensitySettingClicked$10(this.arg$1, dialogInterface, first, second);
    }
}
