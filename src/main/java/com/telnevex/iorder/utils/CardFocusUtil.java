/*
 * Gives the view focus, making it focusable first, when a digit key from 0 to 9 arrives; other
 * keys do nothing.
 */
package com.telnevex.iorder.utils;

import android.view.KeyEvent;
import android.view.View;

public class CardFocusUtil {

    public static void clear(View view, int keyCode) {
        // 数字键时将焦点移到该视图
        if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            view.setFocusable(true);
            view.requestFocus();
        }
    }
}
