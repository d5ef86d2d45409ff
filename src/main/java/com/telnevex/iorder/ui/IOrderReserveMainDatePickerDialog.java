/*
 * Date picker that switches to the original display density on creation and restores the scaled
 * density on detach, then notifies an optional detach callback.
 */
package com.telnevex.iorder.ui;

import android.os.Bundle;

import com.telnevex.core.app.ExApplication;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class IOrderReserveMainDatePickerDialog extends DatePickerDialog {
    private UtilCallback<Void> mDetachCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExApplication.useOrigDensity(getResources());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Density is restored before the callback runs, so the callback already sees the scaled
        // density.
        ExApplication.scaleDensity(getResources());
        if (mDetachCallback != null)
            mDetachCallback.callback(null);
    }

    public void setDetachCallback(UtilCallback<Void> callback) {
        mDetachCallback = callback;
    }
}
