/*
 * Stateless Key9Dialog cancel listener that forwards the dialog to the static
 * _lambda$on_cpff_self_service_screen_time_out_clicked$25.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffSettingFragment$$Lambda$26 implements Key9Dialog.CancelBtnClickListener {
    /**
     * Nothing is captured, so one instance is reused by every lambdaFactory$ call.
     */
    private static final CpffSettingFragment$$Lambda$26 instance = new CpffSettingFragment$$Lambda$26();

    private CpffSettingFragment$$Lambda$26() {
    }

    public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
        return instance;
    }

    public void onCancel(DialogInterface dialogInterface) {
        CpffSettingFragment._lambda$on_cpff_self_service_screen_time_out_clicked$25(dialogInterface);
    }
}
