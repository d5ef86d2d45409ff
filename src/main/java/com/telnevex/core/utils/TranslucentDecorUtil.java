package com.telnevex.core.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets a screen draw under a translucent status bar. Called before the screen's onCreate.
 */
public class TranslucentDecorUtil {

    public static void set(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
