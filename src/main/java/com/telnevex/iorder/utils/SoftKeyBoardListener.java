/*
 * Detects the soft keyboard appearing or disappearing by watching the visible height of an
 * activity's window. The constructor registers a global-layout listener on the decor view. On each
 * layout pass the listener compares the visible frame height with the last recorded height and
 * reports changes larger than 200 pixels to the listener set through
 * setOnSoftKeyBoardChangeListener. That listener may be set after construction, because each event
 * reads the field at the moment it fires.
 */
package com.telnevex.iorder.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyBoardListener {
    private View rootView;//activity的根视图
    /**
     * 0 means no height is recorded yet, and the first layout pass only stores the baseline
     * without reporting anything.
     */
    int rootViewVisibleHeight;//纪录根视图的显示高度
    private OnChangeListener onChangeListener;

    public SoftKeyBoardListener(Activity activity) {
        //获取activity的根视图
        rootView = activity.getWindow().getDecorView();

        //监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取当前根视图在屏幕上显示的大小
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                //根视图显示高度没有变化，可以看作软键盘显示／隐藏状态没有改变
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }

                //根视图显示高度变小超过200，可以看作软键盘显示了
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    if (onChangeListener != null) {
                        onChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                //根视图显示高度变大超过200，可以看作软键盘隐藏了
                if (visibleHeight - rootViewVisibleHeight > 200) {
                    if (onChangeListener != null) {
                        onChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. Passing null silences events while height tracking continues.
     */
    public void setOnSoftKeyBoardChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * 键盘变化监听器
     */
    public interface OnChangeListener {
        /**
         * 键盘显示
         *
         * @param keyBoardHeight 软键盘高度
         */
        void keyBoardShow(int keyBoardHeight);

        /**
         * 键盘隐藏
         *
         * @param keyBoardHeight 软键盘高度
         */
        void keyBoardHide(int keyBoardHeight);
    }
}
