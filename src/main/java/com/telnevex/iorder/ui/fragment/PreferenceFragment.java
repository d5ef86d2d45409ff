package com.telnevex.iorder.ui.fragment;

/**
 * Base of the app's settings fragments (platform preference screens).
 */
public class PreferenceFragment extends android.preference.PreferenceFragment {
}
