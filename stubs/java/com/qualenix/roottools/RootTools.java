// Stand-in for the root-access helper (su tools; no registry serves it). This device has no root:
// nothing reports root, and nothing that needs root can be done.
package com.qualenix.roottools;

import android.app.Activity;
import android.content.ActivityNotFoundException;

public class RootTools {

    public static boolean isRootAvailable() {
        return false;
    }

    public static boolean isAccessGiven() {
        return false;
    }

    /** No superuser app is installed to ask. */
    public static void offerSuperUser(Activity activity) {
        throw new ActivityNotFoundException("no superuser app on this device");
    }

    /** Without root the device can't be switched off. */
    public static void shutdownDevice() {
    }
}
