/*
 * Cancel-button listener for Key9Dialog that forwards the dialog to the static
 * _lambda$onPreferenceClick$9 without any fragment.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$10 implements Key9Dialog.CancelBtnClickListener {
    /**
     * Holds no state, so one shared instance serves every caller of lambdaFactory$.
     */
    private static final CpffSettingFragment$$Lambda$10 instance = new CpffSettingFragment$$Lambda$10();

    private CpffSettingFragment$$Lambda$10() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        CpffSettingFragment._lambda$onPreferenceClick$9(dialogInterface);
    }
}
