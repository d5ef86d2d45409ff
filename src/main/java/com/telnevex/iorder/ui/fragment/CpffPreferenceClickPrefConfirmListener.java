/*
 * Relays a Key9Dialog confirm press to a static CpffSettingFragment handler, supplying both the
 * fragment and the Preference captured at creation so the handler knows which setting was clicked.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.DialogInterface;
import android.preference.Preference;

import com.telnevex.iorder.dialog.Key9Dialog;

final class CpffPreferenceClickPrefConfirmListener implements Key9Dialog.ConfirmBtnClickListener {

	private final CpffSettingFragment fragment;
	private final Preference preference;

	private CpffPreferenceClickPrefConfirmListener(CpffSettingFragment cpffSettingFragment, Preference preference) {
		this.fragment = cpffSettingFragment;
		this.preference = preference;
	}

	public static Key9Dialog.ConfirmBtnClickListener lambdaFactory$(CpffSettingFragment cpffSettingFragment, Preference preference) {
		return new CpffPreferenceClickPrefConfirmListener(cpffSettingFragment, preference);
	}

	@Override
	public void onConfirm(DialogInterface dialogInterface, String first, String second) {
		CpffSettingFragment._lambda$onPreferenceClick$5(this.fragment, this.preference, dialogInterface, first, second);
	}
}
