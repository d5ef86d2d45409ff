/*
 * Second stage of the screen off/on time prompt: it receives the picked on time and passes it,
 * cast to int[], to CpffScreenTimeCallback.onScreenOnTimeSet along with the first-stage object
 * holding the off time.
 */
package com.telnevex.iorder.ui.fragment;

import com.telnevex.iorder.ui.UtilCallback;

final class CpffScreenOnTimeCallback implements UtilCallback {

	private final CpffScreenTimeCallback screenTimeCallback;

	private CpffScreenOnTimeCallback(CpffScreenTimeCallback screenTimeCallback) {
		this.screenTimeCallback = screenTimeCallback;
	}

	public static UtilCallback lambdaFactory$(CpffScreenTimeCallback screenTimeCallback) {
		return new CpffScreenOnTimeCallback(screenTimeCallback);
	}

	@Override
	public void callback(Object result) {
		CpffScreenTimeCallback.onScreenOnTimeSet(this.screenTimeCallback, (int[]) result);
	}
}
