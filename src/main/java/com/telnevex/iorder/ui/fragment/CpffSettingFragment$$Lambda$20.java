/*
 * Dialog click listener that routes clicks to the static
 * _lambda$on_cpff_category_filter_clicked$19 with the fragment captured at creation.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$20 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$20(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$20(cpffSettingFragment);
    }

    /**
     * Carries no selection arrays; only the fragment, the dialog and which reach the handler.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$on_cpff_category_filter_clicked$19(this.arg$1, dialogInterface, which);
    }
}
