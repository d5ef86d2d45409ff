/*
 * Dialog click listener routed to the static
 * _lambda$on_cpff_self_service_cate_gird_count_clicked$13 for the fragment captured at creation.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

final class CpffSettingFragment$$Lambda$15 implements DialogInterface.OnClickListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$15(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$15(cpffSettingFragment);
    }

    /**
     * Each instance keeps the fragment it was built with, so a dialog outliving that fragment
     * still calls into it.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        CpffSettingFragment._lambda$on_cpff_self_service_cate_gird_count_clicked$13(this.arg$1, dialogInterface, which);
    }
}
