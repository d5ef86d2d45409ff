/*
 * Picks the service-policy string resource for the running app variant, or null when it is neither
 * the booking nor the iorder variant.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.iorder.R;
import com.telnevex.iorder.utils.UtilPackage;

public class AppPolicyResHandler {

    public static Integer getAppPolicyResId() {
        Integer resIdPolicy = null;
        // Booking is checked first, so it wins if both checks were to hold.
        if (UtilPackage.isBooking()) {
            resIdPolicy = R.string.booking_app_service_policy;
        } else if (UtilPackage.isIOrder()) {
            resIdPolicy = R.string.iorder_app_service_policy;
        }
        return resIdPolicy;
    }
}
