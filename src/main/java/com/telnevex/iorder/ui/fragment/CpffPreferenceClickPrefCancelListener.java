/*
 * Relays a Key9Dialog cancel press to a static CpffSettingFragment handler; being stateless, it
 * lives as one shared instance.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffPreferenceClickPrefCancelListener implements Key9Dialog.CancelBtnClickListener {

	private static final CpffPreferenceClickPrefCancelListener instance = new CpffPreferenceClickPrefCancelListener();

	private CpffPreferenceClickPrefCancelListener() {
	}

	/**
	 * Always returns the same instance instead of creating one.
	 */
	public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
		return instance;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		CpffSettingFragment._lambda$onPreferenceClick$6(dialogInterface);
	}
}
