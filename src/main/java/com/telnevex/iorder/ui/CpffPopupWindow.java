/*
 * Popup window that, as soon as it is constructed, calls FullScreenHandler to hide the navigation
 * bar for its content view.
 */
package com.telnevex.iorder.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.telnevex.core.utils.FullScreenHandler;

public class CpffPopupWindow extends PopupWindow {
    public CpffPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        FullScreenHandler.hideNavigationBar(contentView);
    }
}
