/*
 * Implements DialogInterface.OnClickListener for a CpffSettingFragment dialog, forwarding each
 * click to a static fragment handler with the fragment and Activity captured at creation.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;

final class CpffSynDbClickListener implements DialogInterface.OnClickListener {

	private final CpffSettingFragment fragment;
	private final Activity activity;

	private CpffSynDbClickListener(CpffSettingFragment cpffSettingFragment, Activity activity) {
		this.fragment = cpffSettingFragment;
		this.activity = activity;
	}

	public static DialogInterface.OnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, Activity activity) {
		return new CpffSynDbClickListener(cpffSettingFragment, activity);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		CpffSettingFragment._lambda$onCpffSynDbClicked$42(this.fragment, this.activity, dialogInterface, which);
	}
}
