package com.telnevex.core.apphelper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The app's helper: holds the ping settings (the server to watch, given after login) and reports
 * crashes through the error report screen.
 */
public class AppHelper {

    /**
     * The screen that sends an error report (extra "excMsg") and then leaves the app.
     */
    private static final String SEND_ERROR_ACTIVITY = "com.telnevex.core.activity.SendErrorActivity";

    private static Context sContext;
    private static volatile AppHelperConfig sConfig;

    public static void init(Context application) {
        sContext = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }

    /**
     * Takes the ping settings. false while the helper is not initialised or the settings name no
     * server; the caller tries again later.
     */
    public static boolean config(AppHelperConfig config) {
        if (sContext == null || config == null || TextUtils.isEmpty(config.getPingServerHost())) {
            return false;
        }
        sConfig = config;
        return true;
    }

    /**
     * Opens the error report screen with msg (HTML) as the report.
     */
    public static void reportError(String title, String msg) {
        if (sContext == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(sContext, SEND_ERROR_ACTIVITY);
        intent.putExtra("title", title);
        intent.putExtra("excMsg", msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }
}
