package com.telnevex.core.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Transitions between screens: call start right after starting a screen, finish to leave one.
 */
public class ActivityAnimationSwitcherUtils {

    /**
     * The screen just started fades in over this one.
     */
    public static void start(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Starts intent for a result (requestCode) with the start transition.
     */
    public static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        start(activity);
    }

    /**
     * For a screen that opens an image: it grows in.
     */
    public static void startZoom(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /**
     * Finishes the screen; it slides out to the right.
     */
    public static void finish(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
