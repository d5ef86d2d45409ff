/*
 * Stateless dialog click listener forwarding to the static _lambda$onCpffDesktopAppClicked$32,
 * which takes no fragment argument.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$34 implements DialogInterface.OnClickListener {
    /**
     * One instance serves every caller, since no values are captured.
     */
    private static final CpffSettingFragment$$Lambda$34 instance = new CpffSettingFragment$$Lambda$34();

    private CpffSettingFragment$$Lambda$34() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$onCpffDesktopAppClicked$32(dialogInterface, which);
    }
}
