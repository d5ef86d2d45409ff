package com.telnevex.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The key that names this app to the maker's cloud (RemoteAccess): the manifest's
 * &lt;meta-data android:name="APPKEY"&gt;, else the package name.
 */
public class AppkeyUtils {

    public static String Get(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object key = meta.get("APPKEY");
                if (key != null && key.toString().length() > 0) {
                    return key.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return context.getPackageName();
    }
}
