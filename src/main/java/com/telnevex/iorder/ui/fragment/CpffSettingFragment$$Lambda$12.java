/*
 * Stateless Key9Dialog cancel-button listener that hands the dialog to DialogUtils.Cancel without
 * involving the fragment.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$12 implements Key9Dialog.CancelBtnClickListener {
    /**
     * With no captured values, this single instance is returned from every lambdaFactory$ call.
     */
    private static final CpffSettingFragment$$Lambda$12 instance = new CpffSettingFragment$$Lambda$12();

    private CpffSettingFragment$$Lambda$12() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        DialogUtils.Cancel(dialogInterface);
    }
}
