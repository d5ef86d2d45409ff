package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes on an activity, from the height of the window's
 * visible frame: a loss of more than a quarter of the root's height counts as an open keyboard.
 */
public class SoftInputKeyBoardShowListener {

    private boolean mShowing = false;

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible, int keyboardHeight);
    }

    public void setKeyboardListener(final OnKeyboardVisibilityListener listener, Activity activity) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(rect);
                int rootHeight = root.getRootView().getHeight();
                int keyboardHeight = rootHeight - rect.bottom;
                boolean showing = keyboardHeight > rootHeight / 4;
                if (showing == mShowing) {
                    return;
                }
                mShowing = showing;
                listener.onVisibilityChanged(showing, showing ? keyboardHeight : 0);
            }
        });
    }
}
