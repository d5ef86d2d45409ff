package com.telnevex.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnevex.core.dto.AppConfig;

/**
 * The app's own settings from its manifest: &lt;meta-data android:name="ERROR_REC_TACTICS"&gt;
 * says which crashes are reported (see AppExceptionHandler). Null when the manifest can't be read.
 */
public class AppConfigUtils {

    public static AppConfig Get(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            AppConfig config = new AppConfig();
            if (info.metaData != null) {
                config.setErrorRecTactics(info.metaData.getString("ERROR_REC_TACTICS"));
            }
            return config;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
