/*
 * Time-picker listener bound to a fragment and a boolean array, delivering the chosen time to the
 * static _lambda$on_cpff_auto_shutdown_time_clicked$16.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class CpffSettingFragment$$Lambda$17 implements TimePickerDialog.OnTimeSetListener {
    private final CpffSettingFragment arg$1;
    /**
     * Shared by reference with whoever created this listener, so both sides see the same entries.
     */
    private final boolean[] arg$2;

    private CpffSettingFragment$$Lambda$17(CpffSettingFragment cpffSettingFragment, boolean[] flags) {
        this.arg$1 = cpffSettingFragment;
        this.arg$2 = flags;
    }

    public static TimePickerDialog.OnTimeSetListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, boolean[] flags) {
        return new CpffSettingFragment$$Lambda$17(cpffSettingFragment, flags);
    }

    /**
     * Android reports hourOfDay as 0 to 23 whether the picker shows 12- or 24-hour time.
     */
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        CpffSettingFragment._lambda$on_cpff_auto_shutdown_time_clicked$16(this.arg$1, this.arg$2, timePicker, hourOfDay, minute);
    }
}
