/*
 * Forwards a Key9Dialog cancel press to a static handler on
 * CpffSettingFragment.ScreenTimeOutChangeListener, passing the listener instance captured when
 * this object was made.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffScreenTimeOutCancelListener implements Key9Dialog.CancelBtnClickListener {

	private final CpffSettingFragment.ScreenTimeOutChangeListener listener;

	private CpffScreenTimeOutCancelListener(CpffSettingFragment.ScreenTimeOutChangeListener screenTimeOutChangeListener) {
		this.listener = screenTimeOutChangeListener;
	}

	public static Key9Dialog.CancelBtnClickListener lambdaFactory$(CpffSettingFragment.ScreenTimeOutChangeListener screenTimeOutChangeListener) {
		return new CpffScreenTimeOutCancelListener(screenTimeOutChangeListener);
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		CpffSettingFragment.ScreenTimeOutChangeListener._lambda$onPreferenceChange$1(this.listener, dialogInterface);
	}
}
