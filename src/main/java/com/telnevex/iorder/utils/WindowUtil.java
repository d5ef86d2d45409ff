/*
 * Window helpers that return the overlay window type to use and the effective size of a window.
 * For each dimension, the size comes from a maximum stored as a tag on the decor view, else from
 * the layout params. Any dimension still non-positive falls back to the default display size.
 */
package com.telnevex.iorder.utils;

import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.telnevex.iorder.R;

public class WindowUtil {

    public static int getSystemOverlayType() {
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public static Point getDisplaySize(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        int w = params.width;
        int h = params.height;

        // Tags keyed by R.attr.maxWidth and R.attr.maxHeight must hold Integer values. When
        // present, they replace the layout width or height.
        Object width = window.getDecorView().getTag(R.attr.maxWidth);
        // 判断是否有限制最大的宽度和高度
        if (width != null) {
            w = (int) width;
        }
        Object height = window.getDecorView().getTag(R.attr.maxHeight);
        if (height != null) {
            h = (int) height;
        }

        // 如果没有限制, 那么取显示器尺寸
        if (w <= 0 || h <= 0) {
            WindowManager winMgr = window.getWindowManager();
            Display display = winMgr.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (w <= 0) {
                w = size.x;
            }

            if (h <= 0) {
                h = size.y;
            }
        }

        return new Point(w, h);
    }
}
