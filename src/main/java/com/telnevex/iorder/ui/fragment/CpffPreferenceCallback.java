/*
 * Takes a result through the UtilCallback interface and passes it, cast to Boolean, to a static
 * CpffSettingFragment handler with the Preference stored at creation.
 */
package com.telnevex.iorder.ui.fragment;

import android.preference.Preference;

import com.telnevex.iorder.ui.UtilCallback;

final class CpffPreferenceCallback implements UtilCallback {

	private final Preference preference;

	private CpffPreferenceCallback(Preference preference) {
		this.preference = preference;
	}

	public static UtilCallback lambdaFactory$(Preference preference) {
		return new CpffPreferenceCallback(preference);
	}

	@Override
	public void callback(Object result) {
		CpffSettingFragment._lambda$onPreferenceClick$7(this.preference, (Boolean) result);
	}
}
