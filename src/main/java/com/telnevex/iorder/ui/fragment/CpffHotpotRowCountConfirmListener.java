/*
 * Adapts a Key9Dialog confirm press to a static CpffSettingFragment handler, passing along the
 * fragment captured when the listener was made.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffHotpotRowCountConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;

	private CpffHotpotRowCountConfirmListener(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffHotpotRowCountConfirmListener(cpffSettingFragment);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$on_cpff_hotpot_row_count_clicked$37(this.fragment, dialogInterface, first, second);
	}
}
