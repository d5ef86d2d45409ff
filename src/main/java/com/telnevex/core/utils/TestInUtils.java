/*
 * Reads the integer meta-data TEST_IN_LOGIN from the app's own manifest entry.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class TestInUtils {

    private static final String TEST_IN_LOGIN = "TEST_IN_LOGIN";

    public static int Get(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns 0 when the app has no meta-data at all or lacks this key.
            if (ai.metaData == null) {
                return 0;
            }
            return ai.metaData.getInt(TEST_IN_LOGIN, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Should the package not be found, the checked exception is turned into a
            // RuntimeException.
            throw new RuntimeException("PackageManager.NameNotFoundException(" + TEST_IN_LOGIN + ")");
        }
    }

}
