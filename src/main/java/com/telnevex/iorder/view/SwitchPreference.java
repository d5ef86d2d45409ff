/*
 * Provides a checkbox preference that shows as a platform switch row on API 14 and above. It does
 * this by creating an inner platform SwitchPreference and forwarding the listener and checked
 * state to it. The row view is created and bound by that inner object. Below API 14, it behaves as
 * a plain CheckBoxPreference.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SwitchPreference extends CheckBoxPreference {

	/**
	 * Stays null below API 14, which is why every forwarding method checks it first.
	 */
	android.preference.SwitchPreference _switchPreference = null;

	public SwitchPreference(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= 14) {
			_switchPreference = new android.preference.SwitchPreference(context);
		}
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= 14) {
			_switchPreference = new android.preference.SwitchPreference(context, attrs);
		}
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= 14) {
			_switchPreference = new android.preference.SwitchPreference(context, attrs, defStyle);
		}
	}

	@Override
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
		super.setOnPreferenceChangeListener(onPreferenceChangeListener);
		if (null != _switchPreference) {
			// The same listener is registered on both objects, so either one reporting a change
			// reaches the caller.
			_switchPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		if (null != _switchPreference) {
			// Keeps the inner switch in step with this preference, so the widget shows the same
			// value when it is bound.
			_switchPreference.setChecked(checked);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (null != _switchPreference) {
			// The row came from the inner switch, so let it bind its own switch widget.
			_switchPreference.getView(view, null);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view=null;
		// This uses the same version test as the constructors, so the inner switch is non-null
		// here.
		if (Build.VERSION.SDK_INT >= 14) {
			view = _switchPreference.getView(null, parent);
		} else {
			// Below API 14, the standard checkbox row is used.
			view = super.onCreateView(parent);
		}

		return view;




	}


}
