/*
 * Reads display size and orientation. The Activity width comes from that activity's window
 * metrics, while the no-arg width, the fallback height and isPortrait come from application
 * resources.
 */
package com.telnevex.iorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telnevex.core.app.ExApplication;

public class ScreenUtils {

    /**
     * @return 该 Activity 所在显示的当前宽度（像素）
     */
    public static int getScreenWidth(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * @return 屏幕真实高度（像素），API 17 以下为应用可用高度
     */
    public static int getScreenHeight() {
        ExApplication context = ExApplication.get();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            Display display = wm.getDefaultDisplay();
            // getRealSize includes system decoration areas such as the navigation bar, unlike
            // heightPixels from DisplayMetrics.
            display.getRealSize(point);
            return point.y;
        } else {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * 取应用资源中的屏幕宽度（像素）
     */
    public static int getScreenWidth() {
        return ExApplication.get().getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isPortrait() {
        return ExApplication.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
