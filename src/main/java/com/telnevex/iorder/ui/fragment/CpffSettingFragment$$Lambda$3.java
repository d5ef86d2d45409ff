/*
 * Dialog click listener bound to one CpffSettingFragment, forwarding to the static
 * _lambda$onPreferenceChange$2.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$3 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$3(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$3(cpffSettingFragment);
    }

    /**
     * which identifies the pressed button or chosen item and reaches the handler unchanged, after
     * the captured fragment.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$onPreferenceChange$2(this.arg$1, dialogInterface, which);
    }
}
