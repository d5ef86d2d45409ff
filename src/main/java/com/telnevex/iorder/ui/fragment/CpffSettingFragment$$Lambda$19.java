/*
 * Multi-choice dialog listener that forwards each toggle, together with a fragment, a boolean
 * array and a KeyCharSequence array, to the static _lambda$on_cpff_category_filter_clicked$18.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.core.bean.KeyCharSequence;

final class CpffSettingFragment$$Lambda$19 implements DialogInterface.OnMultiChoiceClickListener {
    private final CpffSettingFragment arg$1;
    /**
     * Arrays are kept by reference, not copied.
     */
    private final boolean[] arg$2;
    private final KeyCharSequence[] arg$3;

    private CpffSettingFragment$$Lambda$19(CpffSettingFragment cpffSettingFragment, boolean[] flags, KeyCharSequence[] sequences) {
        this.arg$1 = cpffSettingFragment;
        this.arg$2 = flags;
        this.arg$3 = sequences;
    }

    public static DialogInterface.OnMultiChoiceClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, boolean[] flags, KeyCharSequence[] sequences) {
        return new CpffSettingFragment$$Lambda$19(cpffSettingFragment, flags, sequences);
    }

    /**
     * which is the toggled item's index and isChecked its new state, as reported by Android for
     * each tap.
     */
    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        CpffSettingFragment._lambda$on_cpff_category_filter_clicked$18(this.arg$1, this.arg$2, this.arg$3, dialogInterface, which, isChecked);
    }
}
