/*
 * Dialog click listener pairing a fragment with a boolean array and forwarding both, plus the
 * click, to _lambda$on_cpff_auto_shutdown_time_clicked$17.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$18 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;
    /**
     * The array is held by reference, so its contents at click time, not at creation, reach the
     * handler.
     */
    private final boolean[] arg$2;

    private CpffSettingFragment$$Lambda$18(CpffSettingFragment cpffSettingFragment, boolean[] flags) {
        this.arg$1 = cpffSettingFragment;
        this.arg$2 = flags;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, boolean[] flags) {
        return new CpffSettingFragment$$Lambda$18(cpffSettingFragment, flags);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$on_cpff_auto_shutdown_time_clicked$17(this.arg$1, this.arg$2, dialogInterface, which);
    }
}
