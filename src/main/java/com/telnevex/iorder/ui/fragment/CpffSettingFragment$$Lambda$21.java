/*
 * Dialog click listener that forwards to the static _lambda$restartOnChangeCpffCategoryFilter$20,
 * passing the captured CpffSettingFragment first.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$21 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$21(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$21(cpffSettingFragment);
    }

    /**
     * The fragment goes ahead of the dialog and which, so the handler acts on this exact instance.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$restartOnChangeCpffCategoryFilter$20(this.arg$1, dialogInterface, which);
    }
}
