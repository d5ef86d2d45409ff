/*
 * Relays a Key9Dialog confirm press to a static CpffSettingFragment handler, passing the fragment
 * captured when the listener was built.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffPreferenceClickTimeConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;

	private CpffPreferenceClickTimeConfirmListener(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffPreferenceClickTimeConfirmListener(cpffSettingFragment);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$onPreferenceClick$8(this.fragment, dialogInterface, first, second);
	}
}
