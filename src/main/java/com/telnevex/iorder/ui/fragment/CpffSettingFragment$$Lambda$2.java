/*
 * Shared-preferences change listener bound to one CpffSettingFragment, forwarding each changed key
 * to the static _lambda$onCreate$1.
 */
package com.telnevex.iorder.ui.fragment;

import android.content.SharedPreferences;

final class CpffSettingFragment$$Lambda$2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$2(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static SharedPreferences.OnSharedPreferenceChangeListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$2(cpffSettingFragment);
    }

    /**
     * SharedPreferences keeps registered listeners only weakly, so this object must stay
     * referenced elsewhere to keep receiving changes.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        CpffSettingFragment._lambda$onCreate$1(this.arg$1, sharedPreferences, key);
    }
}
