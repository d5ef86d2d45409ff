/*
 * Reads facts about the device it runs on: its ANDROID_ID setting, a text dump of the Build
 * constants built by reflection, and a brand and model test for one terminal type. No method keeps
 * state.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class MobileInfoUtil {

    /**
     * The device's ANDROID_ID; "" when there is no context or no id.
     */
    public static String GetDeviceID(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The android.os.Build facts as "NAME=value" lines separated by "\r\n".
     */
    public static StringBuilder GetMobileInfo() {
        StringBuilder sb = new StringBuilder();
        // getDeclaredFields covers Build's own fields only, not those of nested classes such as
        // Build.VERSION, which is why SDK_INT and RELEASE are appended by hand after the loop.
        for (Field field : Build.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(null);
                // Array fields are joined with commas; appended as they are, they would print as
                // an array's type and hash code.
                if (value instanceof String[]) {
                    value = StringUtil.join(value, ",");
                }
                sb.append(field.getName()).append('=').append(value).append("\r\n");
            } catch (Exception ignore) {
            }
        }
        sb.append("SDK_INT=").append(Build.VERSION.SDK_INT).append("\r\n");
        sb.append("RELEASE=").append(Build.VERSION.RELEASE).append("\r\n");
        return sb;
    }

    /**
     * A LANDI A8 POS terminal (its card reader handles credit payments).
     */
    public static boolean isLianDiA8() {
        return "LANDI".equalsIgnoreCase(Build.BRAND) && Build.MODEL != null && Build.MODEL.contains("A8");
    }
}
