/*
 * Forwards a Key9Dialog confirm press to a static handler on
 * CpffSettingFragment.ScreenTimeOutChangeListener, giving it the listener instance stored at
 * construction so the handler acts on that instance.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffScreenTimeOutConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment.ScreenTimeOutChangeListener listener;

	private CpffScreenTimeOutConfirmListener(CpffSettingFragment.ScreenTimeOutChangeListener screenTimeOutChangeListener) {
		this.listener = screenTimeOutChangeListener;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment.ScreenTimeOutChangeListener screenTimeOutChangeListener) {
		return new CpffScreenTimeOutConfirmListener(screenTimeOutChangeListener);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment.ScreenTimeOutChangeListener._lambda$onPreferenceChange$0(this.listener, dialogInterface, first, second);
	}
}
