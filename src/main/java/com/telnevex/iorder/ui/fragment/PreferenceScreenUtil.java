/*
 * Gives a nested preference screen's dialog an up arrow in its action bar that dismisses the
 * dialog. It does nothing when the screen has no dialog or the dialog has no action bar.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.ActionBar;
import android.app.Dialog;
import android.preference.PreferenceScreen;
import android.view.View;

/**
 * A nested preference screen opens in a dialog of its own; this gives that dialog's action bar a
 * back arrow that closes it.
 */
public class PreferenceScreenUtil {

    public static void initializeActionBar(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog == null) {
            return;
        }
        ActionBar actionBar = dialog.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        View homeBtn = dialog.findViewById(android.R.id.home);
        if (homeBtn != null) {
            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };
            // The listener goes on the home view's parent when that parent is clickable, otherwise
            // on the home view itself.
            View parent = (View) homeBtn.getParent();
            if (parent != null && parent.isClickable()) {
                parent.setOnClickListener(dismissListener);
            } else {
                homeBtn.setOnClickListener(dismissListener);
            }
        }
    }
}
