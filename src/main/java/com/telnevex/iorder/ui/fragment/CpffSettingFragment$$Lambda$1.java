/*
 * Binds one CpffSettingFragment to a preference-change listener, forwarding each change to the
 * static _lambda$onCreate$0 with that fragment first.
 */
package com.telnevex.iorder.ui.fragment;

import android.preference.Preference;

final class CpffSettingFragment$$Lambda$1 implements Preference.OnPreferenceChangeListener {
    private final CpffSettingFragment arg$1;

    private CpffSettingFragment$$Lambda$1(CpffSettingFragment cpffSettingFragment) {
        this.arg$1 = cpffSettingFragment;
    }

    public static Preference.OnPreferenceChangeListener lambdaFactory$(CpffSettingFragment cpffSettingFragment) {
        return new CpffSettingFragment$$Lambda$1(cpffSettingFragment);
    }

    /**
     * Android keeps newValue only when this returns true, so the static method's result decides
     * whether the change is saved.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return CpffSettingFragment._lambda$onCreate$0(this.arg$1, preference, newValue);
    }
}
