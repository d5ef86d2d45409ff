package com.telnevex.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Immersive full screen for the self-service screens: status and navigation bars stay hidden, also
 * under dialogs and popups and after the window regains focus.
 */
public class FullScreenHandler {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideNavigationBar(View view) {
        if (view != null) {
            view.setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    public static void onDialogCreate(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            hideNavigationBar(window.getDecorView());
        }
    }

    public static void onPostCreate(Activity activity) {
        hideNavigationBar(activity.getWindow().getDecorView());
    }

    public static void onWindowFocused(Activity activity) {
        hideNavigationBar(activity.getWindow().getDecorView());
    }
}
