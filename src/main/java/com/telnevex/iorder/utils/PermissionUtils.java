/*
 * Answers whether the app holds a runtime permission, with extra handling for the overlay window
 * permissions. Those go to canDrawOverlays, which tries up to three checks in order and stops at
 * the first that says yes: the Settings API, the AppOps record and a trial window.
 */
package com.telnevex.iorder.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.PermissionItem;

public class PermissionUtils {

    public static boolean canDrawOverlays(Context context) {
        // Only trusted above API 23; a false answer here is not final and falls through to the
        // next checks.
        if (android.os.Build.VERSION.SDK_INT > 23 && Settings.canDrawOverlays(context)) {
            return true;
        }

        /**
         * 6.0 版本之后由于谷歌增加了对悬浮窗权限的管理，所以方式就统一了
         */
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    // Outside an incoming binder call, getCallingUid returns the app's own uid;
                    // any exception is swallowed and the trial window still runs.
                    int result = manager.checkOp("android:system_alert_window", Binder.getCallingUid(), context.getPackageName());
                    if (result == AppOpsManager.MODE_ALLOWED) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Last resort: adding a window of overlay type succeeds only with overlay rights, and the
        // view is removed at once; any failure means false.
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Apps on Android O and later must use TYPE_APPLICATION_OVERLAY, because
            // TYPE_SYSTEM_ALERT is deprecated for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;        } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            View view = new View(context);
            //will throw exception here if can't draw overlays
            mgr.addView(view, params);
            mgr.removeView(view);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An item with no permission string needs nothing and counts as granted.
     */
    public static boolean isGranted(PermissionItem item){
        if(StringUtil.isEmpty(item.getPermission()))
            return true;
        
        return isGranted(item.getPermission());
    }

    public static boolean isGranted(String permission) {
        Context context = ExApplication.get();
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            return true;

        // For these two names a denied runtime check is not final; the overlay checks decide.
        if ("android.permission.SYSTEM_ALERT_WINDOW".equals(permission) ||
                "android.permission.SYSTEM_OVERLAY_WINDOW".equals(permission))
            return canDrawOverlays(context);

        return false;
    }
}
