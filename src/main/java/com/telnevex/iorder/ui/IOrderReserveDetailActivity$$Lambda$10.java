/*
 * Connects a TimePickerDialog to IOrderReserveDetailActivity: the factory binds the activity and a
 * TextView, and onTimeSet passes both to the static _lambda$pickTime$9, along with the picker and
 * the chosen time.
 */
package com.telnevex.iorder.ui;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

final class IOrderReserveDetailActivity$$Lambda$10 implements TimePickerDialog.OnTimeSetListener {
    private final IOrderReserveDetailActivity arg$1;
    private final TextView arg$2;

    private IOrderReserveDetailActivity$$Lambda$10(IOrderReserveDetailActivity iOrderReserveDetailActivity, TextView textView) {
        this.arg$1 = iOrderReserveDetailActivity;
        this.arg$2 = textView;
    }

    public static TimePickerDialog.OnTimeSetListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity, TextView textView) {
        return new IOrderReserveDetailActivity$$Lambda$10(iOrderReserveDetailActivity, textView);
    }

    /**
     * Under the platform listener's contract, i is the hour of day (0 to 23) and i2 the minute.
     */
    public void onTimeSet(TimePicker timePicker, int i, int i2) {
        IOrderReserveDetailActivity._lambda$pickTime$9(this.arg$1, this.arg$2, timePicker, i, i2);
    }
}
