/*
 * Dialog button listener bound to one CpffSettingFragment, relaying clicks to the static
 * _lambda$onCpffExitAppClicked$11.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$13 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$13(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$13(cpffSettingFragment);
    }

    /**
     * The which argument, a button constant or item index from Android, is passed along unchanged
     * for the handler to inspect.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$onCpffExitAppClicked$11(this.arg$1, dialogInterface, which);
    }
}
