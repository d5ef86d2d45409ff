/*
 * Dialog click listener that carries a boolean array and a UtilCallback, not a fragment, into the
 * static _lambda$userSetHourMinute$14.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.ui.UtilCallback;

final class CpffSettingFragment$$Lambda$16 implements DialogInterface.OnClickListener {
    /**
     * Stores the caller's array reference, not a copy, so entries changed after creation are what
     * the handler sees on click.
     */
    private final boolean[] arg$1;
    private final UtilCallback arg$2;

    private CpffSettingFragment$$Lambda$16(boolean[] flags, UtilCallback utilCallback) {
        this.arg$1 = flags;
        this.arg$2 = utilCallback;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(boolean[] flags, UtilCallback utilCallback) {
        return new CpffSettingFragment$$Lambda$16(flags, utilCallback);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$userSetHourMinute$14(this.arg$1, this.arg$2, dialogInterface, which);
    }
}
