/*
 * Turns a Key9Dialog confirm press into a call on a static CpffSettingFragment handler, supplying
 * the fragment stored at construction.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffHotpotRowWidthConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;

	private CpffHotpotRowWidthConfirmListener(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffHotpotRowWidthConfirmListener(cpffSettingFragment);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$onCpffHotpotRowWidthClicked$40(this.fragment, dialogInterface, first, second);
	}
}
