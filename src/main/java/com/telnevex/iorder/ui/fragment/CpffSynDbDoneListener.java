/*
 * Extends DbIdentifierUtils.OnDoneListener so that, when onDone is called, a fixed message is
 * shown through AlertUtil on the Activity given at construction.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.Activity;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.utils.DbIdentifierUtils;

class CpffSynDbDoneListener extends DbIdentifierUtils.OnDoneListener {

	final CpffSettingFragment fragment;
	final Activity activity;

	CpffSynDbDoneListener(CpffSettingFragment cpffSettingFragment, Activity activity) {
		this.fragment = cpffSettingFragment;
		this.activity = activity;
	}

	@Override
	public void onDone() {
		AlertUtil.alert(this.activity, "\u540c\u6b65\u5b8c\u6210");
	}
}
