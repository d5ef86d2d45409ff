/*
 * Stateless Key9Dialog cancel listener forwarding the dialog to the static
 * _lambda$onCpffSelfServiceTimeForOutClicked$23.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$24 implements Key9Dialog.CancelBtnClickListener {
    /**
     * Created once at class load; lambdaFactory$ hands out this same object each time.
     */
    private static final CpffSettingFragment$$Lambda$24 instance = new CpffSettingFragment$$Lambda$24();

    private CpffSettingFragment$$Lambda$24() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        CpffSettingFragment._lambda$onCpffSelfServiceTimeForOutClicked$23(dialogInterface);
    }
}
