/*
 * Relays a Key9Dialog confirm press to a static CpffSettingFragment handler, giving it the
 * fragment captured at creation so it works on that instance.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffPreferenceClickConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;

	private CpffPreferenceClickConfirmListener(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffPreferenceClickConfirmListener(cpffSettingFragment);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$onPreferenceClick$3(this.fragment, dialogInterface, first, second);
	}
}
