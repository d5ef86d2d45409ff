/*
 * Stateless Key9Dialog cancel listener that cancels the dialog itself instead of calling into the
 * fragment.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$30 implements Key9Dialog.CancelBtnClickListener {
    private static final CpffSettingFragment$$Lambda$30 instance = new CpffSettingFragment$$Lambda$30();

    private CpffSettingFragment$$Lambda$30() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // cancel() dismisses the dialog and fires any OnCancelListener set on it.
        dialogInterface.cancel();
    }
}
