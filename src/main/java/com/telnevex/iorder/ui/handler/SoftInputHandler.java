/*
 * Provides static helpers that focus an EditText and show or hide the soft keyboard, plus two ways
 * to be told when the keyboard opens or closes. setKeyboardListener keeps per-view state in a
 * static map that is cleared on detach. It infers a keyboard toggle when the view's bottom edge
 * moves by more than a third of the screen height, and reports only changes of state.
 * setKeyboardListener2 hands the job to SoftInputKeyBoardShowListener and forwards its reported
 * height.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telnevex.iorder.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class SoftInputHandler {
    /**
     * An entry is removed only when its view detaches from the window.
     */
    private static Map<View, KeyboardListenerInfo> mKeyboardListenerInfoMap = new HashMap<>();

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one. time is the delay in milliseconds.
     */
    public static void requestFocusAndShow(final EditText edt, int time) {
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                requestFocusAndShow(edt);
            }
        }.sendEmptyMessageDelayed(0, time);
    }

    public static void requestFocusAndShow(EditText edt) {
        // The field is made focusable and focused before showSoftInput is called, so the keyboard
        // has a target.
        edt.setFocusable(true);
        edt.requestFocus();
        edt.setFocusableInTouchMode(true);
        InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(edt, 0);
    }

    public static void hide(EditText edt) {
        InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    public static void setKeyboardListener2(Activity activity, final SoftKeyboardListener listener) {
        SoftInputKeyBoardShowListener softInputKeyBoardShowListener = new SoftInputKeyBoardShowListener();
        softInputKeyBoardShowListener.setKeyboardListener(new SoftInputKeyBoardShowListener.OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean show, int keyboardHeight) {
                if (show) {
                    // Forwards keyboardHeight into the parameter named screenHeight.
                    listener.onSoftKeyboardShow(keyboardHeight);
                } else {
                    listener.onSoftKeyboardHide(keyboardHeight);
                }
            }
        }, activity);
    }

    public interface SoftKeyboardListener {
        void onSoftKeyboardShow(int screenHeight);
        void onSoftKeyboardHide(int screenHeight);
    }

    public static void setKeyboardListener(View view, final SoftKeyboardListener listener) {
        if (view == null || listener == null) {
            return;
        }

        // Calling again for the same view replaces the entry but adds another pair of listeners.
        // All of them read this one entry, so the keyboardShowing check stops a second
        // notification.
        mKeyboardListenerInfoMap.put(view, new KeyboardListenerInfo(listener));

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // After a detach the layout listener finds no entry and stays silent, even if the
                // view is attached again.
                mKeyboardListenerInfoMap.remove(v);
            }
        });

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                KeyboardListenerInfo listenerInfo = mKeyboardListenerInfoMap.get(v);

                if (listenerInfo == null) {
                    return;
                }

                int screenHeight = ScreenUtils.getScreenHeight();

                // The value is 1 for portrait and 2 otherwise. lastScreenOrientation starts at -1,
                // so the first layout event and the first event after a rotation only record the
                // orientation.
                int currentScreenOrientation = ScreenUtils.isPortrait() ? 1 : 2;
                //如果监听不是在同个方向，本次不监听
                if (listenerInfo.lastScreenOrientation != currentScreenOrientation) {
                    listenerInfo.lastScreenOrientation = currentScreenOrientation;
                    return;
                }

                Boolean showKeyboard = null;

                //布局高度变化超过屏幕的三分之一才视为键盘开关
                int defaultHeight = screenHeight / 3;

                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > defaultHeight) {
                    //Show
                    showKeyboard = true;

                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > defaultHeight) {
                    showKeyboard = false;
                }

                if (showKeyboard == null) {
                    return;
                }

                //判断键盘的打开状态是否有变
                if (showKeyboard.equals(listenerInfo.keyboardShowing)) {
                    return;
                }

                //标记状态
                listenerInfo.keyboardShowing = showKeyboard;

                if (showKeyboard) {
                    // This path always passes 0 as the height.
                    listenerInfo.listener.onSoftKeyboardShow(0);
                } else {
                    listenerInfo.listener.onSoftKeyboardHide(0);
                }

            }
        });

    }


    private static class KeyboardListenerInfo {
        private SoftKeyboardListener listener;
        private Boolean keyboardShowing;
        private int lastScreenOrientation = -1;

        KeyboardListenerInfo(SoftKeyboardListener listener) {
            this.listener = listener;
        }
    }

}
