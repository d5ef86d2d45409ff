package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;

/**
 * Hands a DialogInterface click and its which index to a numbered static CpffSettingFragment
 * handler, together with the fragment held since creation.
 */
final class CpffSynDbOptionClickListener39 implements DialogInterface.OnClickListener {

	private final CpffSettingFragment fragment;

	private CpffSynDbOptionClickListener39(CpffSettingFragment cpffSettingFragment) {
		this.fragment = cpffSettingFragment;
	}

	/**
	 * Returns a new instance per call, each bound to its own fragment.
	 */
	public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
		return new CpffSynDbOptionClickListener39(cpffSettingFragment);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		CpffSettingFragment._lambda$null$39(this.fragment, dialogInterface, which);
	}
}
