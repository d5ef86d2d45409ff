/*
 * Forwards a Key9Dialog cancel press to a static CpffSettingFragment handler; the listener holds
 * no state.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffHotpotColumnCountCancelListener implements Key9Dialog.CancelBtnClickListener {

	private static final CpffHotpotColumnCountCancelListener instance = new CpffHotpotColumnCountCancelListener();

	private CpffHotpotColumnCountCancelListener() {
	}

	/**
	 * Returns the one shared instance on every call, so no new object is created.
	 */
	public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
		return instance;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		CpffSettingFragment._lambda$onCpffHotpotColumnCountClicked$35(dialogInterface);
	}
}
