/*
 * Tells which of three app builds is running by comparing the application's package name with
 * fixed package strings. isPhoneApp is true for the iorder and booking builds and false for cpff
 * or any other package.
 */
package com.telnevex.iorder.utils;

import com.telnevex.core.app.ExApplication;

public class UtilPackage {
    public static boolean isCpff() {
        return cpffPackage().equals(ExApplication.get().getPackageName());
    }

    public static boolean isBooking() {
        return bookingPackage().equals(ExApplication.get().getPackageName());
    }

    public static boolean isIOrder() {
        return iorderPackage().equals(ExApplication.get().getPackageName());
    }

    public static String cpffPackage() {
        return "com.telnevex.cpff";
    }

    public static String bookingPackage() {
        return "com.telnevex.booking";
    }

    public static String iorderPackage() {
        return "com.telnevex.iorder";
    }

    public static boolean isPhoneApp() {
        return isIOrder() || isBooking();
    }
}
