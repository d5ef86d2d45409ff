/*
 * Forwards a Key9Dialog cancel press to a static CpffSettingFragment handler; having no state, it
 * is kept as one shared instance.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffHotpotRowCountCancelListener implements Key9Dialog.CancelBtnClickListener {

	private static final CpffHotpotRowCountCancelListener instance = new CpffHotpotRowCountCancelListener();

	private CpffHotpotRowCountCancelListener() {
	}

	/**
	 * Every call gets the same object back rather than a new one.
	 */
	public static Key9Dialog.CancelBtnClickListener lambdaFactory$() {
		return instance;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		CpffSettingFragment._lambda$on_cpff_hotpot_row_count_clicked$38(dialogInterface);
	}
}
