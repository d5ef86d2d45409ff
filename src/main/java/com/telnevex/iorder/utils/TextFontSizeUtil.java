/*
 * Scales the text size of every TextView under a view by a factor, walking ViewGroups recursively.
 * Each scaled TextView is marked with a tag so later calls do not scale it again.
 */
package com.telnevex.iorder.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextFontSizeUtil {

    /**
     * Tag key that marks a TextView as already scaled.
     */
    private static final int KEY_CODE = "TextFontSizeUtil.set".hashCode();

    public static void set(View view, float xishu) {
        // A factor of exactly 1 is a no-op and sets no tags, so views stay eligible for a later
        // real scale.
        if (xishu == 1f) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int cCount = vg.getChildCount();
            for (int i = 0; i < cCount; i++) {
                View child = vg.getChildAt(i);
                set(child, xishu);
            }
        } else if (view instanceof TextView) {
            // Each TextView is scaled only once: 14px with a factor of 1.2 becomes 16.8px, and a
            // second call with any factor leaves it at 16.8px.
            if (view.getTag(KEY_CODE) != null) {
                return;
            }
            view.setTag(KEY_CODE, 1);
            TextView tv = (TextView) view;
            float size = tv.getTextSize();
            size = size * xishu;
            // getTextSize returns pixels, so the new size is set in pixels to avoid converting it
            // a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
