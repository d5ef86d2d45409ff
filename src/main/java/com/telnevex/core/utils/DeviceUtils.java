/*
 * Tests android.os.Build values against markers of emulator builds; the checks are joined by ||,
 * so a single match returns true, and only BRAND and DEVICE must match together.
 */
package com.telnevex.core.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * True on the Android emulator (and emulators built from its images).
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
