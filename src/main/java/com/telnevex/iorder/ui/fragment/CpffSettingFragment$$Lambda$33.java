/*
 * Dialog click listener bound to one CpffSettingFragment, relaying the dialog and which to the
 * static _lambda$onCpffDesktopAppClicked$31.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$33 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    /**
     * Private constructor; lambdaFactory$ is the only way to obtain an instance.
     */
    private CpffSettingFragment$$Lambda$33(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$33(cpffSettingFragment);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$onCpffDesktopAppClicked$31(this.arg$1, dialogInterface, which);
    }
}
