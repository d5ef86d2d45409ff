/*
 * Converts dp to pixels and reads the screen height, both from the display metrics.
 */
package com.telnevex.iorder.utils;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 3 dp at density 1.5 gives 5 px.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
