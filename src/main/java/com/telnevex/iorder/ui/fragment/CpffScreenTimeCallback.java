/*
 * Runs a two-step prompt for a daily screen-off and screen-on time. callback stores the off hour
 * and minute, then asks the fragment for the on time, passing a CpffScreenOnTimeCallback that
 * points back to this object. onScreenOnTimeSet then converts both pairs with countTimeForHourMin,
 * saves them and refreshes the summary. A null at either step sets both times to -1 instead.
 */
package com.telnevex.iorder.ui.fragment;

import com.telnevex.iorder.ui.UtilCallback;

class CpffScreenTimeCallback implements UtilCallback<int[]> {

	/**
	 * Off time kept from the first step; onScreenOnTimeSet reads it, so it must be filled before
	 * the second prompt returns.
	 */
	int offHourSet;
	int offMinSet;
	final CpffSettingFragment fragment;
	final int onHour;
	final int onMin;

	CpffScreenTimeCallback(CpffSettingFragment cpffSettingFragment, int onHour, int onMin) {
		this.fragment = cpffSettingFragment;
		this.onHour = onHour;
		this.onMin = onMin;
	}

	// First step: the screen-off time was picked, now ask for the screen-on time
	@Override
	public void callback(int[] offTime) {
		// Index 0 is taken as the hour and index 1 as the minute.
		if (offTime != null) {
			offHourSet = offTime[0];
			offMinSet = offTime[1];
			fragment.userSetHourMinute(onHour, onMin, "\u6bcf\u5929\u5f00\u5c4f\u65f6\u95f4",
					"\u4e0d\u5173\u5c4f", CpffScreenOnTimeCallback.lambdaFactory$(this));
		} else {
			cancel_set();
		}
	}

	static void onScreenOnTimeSet(CpffScreenTimeCallback screenTimeCallback, int[] onTime) {
		if (onTime != null) {
			CpffSettingFragment.cpff_auto_screen_off_time(screenTimeCallback.fragment.countTimeForHourMin(screenTimeCallback.offHourSet, screenTimeCallback.offMinSet));
			CpffSettingFragment.cpff_auto_screen_on_time(screenTimeCallback.fragment.countTimeForHourMin(onTime[0], onTime[1]));
			screenTimeCallback.fragment.set_cpff_auto_screen_off_on_summary();
		} else {
			screenTimeCallback.cancel_set();
		}
	}

	private void cancel_set() {
		// -1 is written to both times, so cancelling at either step clears the whole pair.
		CpffSettingFragment.cpff_auto_screen_off_time(-1);
		CpffSettingFragment.cpff_auto_screen_on_time(-1);
		fragment.set_cpff_auto_screen_off_on_summary();
	}
}
