/*
 * Dialog click listener that pairs a fragment with an EditText and forwards both to the static
 * _lambda$onCpffSelfServiceTimerNameClicked$21.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

final class CpffSettingFragment$$Lambda$22 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;
    /**
     * Keeps the EditText itself rather than its text, so the handler can read whatever was typed
     * before the click.
     */
    private final EditText arg$2;

    private CpffSettingFragment$$Lambda$22(CpffSettingFragment cpffSettingFragment, EditText editText) {
        this.arg$1 = cpffSettingFragment;
        this.arg$2 = editText;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, EditText editText) {
        return new CpffSettingFragment$$Lambda$22(cpffSettingFragment, editText);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$onCpffSelfServiceTimerNameClicked$21(this.arg$1, this.arg$2, dialogInterface, which);
    }
}
