/*
 * Tells whether one fixed app package is installed on the device.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerUtil {
    /**
     * Package of the bank-card payment app that BillInfoActivity starts (BillInfoActivity.mComponent).
     */
    private static final String SAO_BEI_BANK_CARD_PAY_PACKAGE = "com.fuyousf.android.fuious";

    public static boolean isSaoBeiBankCardPayAppAvailable(Context context) {
        return isInstalled(context, SAO_BEI_BANK_CARD_PAY_PACKAGE);
    }

    private static boolean isInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // becomes false; flags 0 asks for no extra details, and other exceptions pass up.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
