/*
 * Adapts a Key9Dialog confirm press to a static CpffSettingFragment handler, carrying the fragment
 * given at creation so the handler can act on that instance.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffHotpotColumnCountConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;

	private CpffHotpotColumnCountConfirmListener(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffHotpotColumnCountConfirmListener(cpffSettingFragment);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$onCpffHotpotColumnCountClicked$34(this.fragment, dialogInterface, first, second);
	}
}
