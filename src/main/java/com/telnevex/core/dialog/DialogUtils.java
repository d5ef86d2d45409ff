package com.telnevex.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.dialog.AlertDialog;

/**
 * Helpers around dialogs: whether a click closes an alert dialog, closing with the screen, and
 * window sizes.
 */
public class DialogUtils {

    /**
     * The alert dialog stays open after the click that is being handled.
     */
    public static void MakeNotCancelDialog(DialogInterface dialog) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setCanClose(false);
        }
    }

    /**
     * The alert dialog closes again after a button or item click.
     */
    public static void MakeCanCancelDialog(DialogInterface dialog) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setCanClose(true);
        }
    }

    /**
     * Closes the dialog, also one made not closable; null and closed dialogs are ignored.
     */
    public static void cancel(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        MakeCanCancelDialog(dialog);
        try {
            dialog.cancel();
        } catch (Exception e) {
            // its window is already gone
        }
    }

    public static void Cancel(DialogInterface dialog) {
        cancel(dialog);
    }

    /**
     * Closes the dialog when the activity pauses.
     */
    public static void closeOnPause(final ExActivity activity, final Dialog dialog) {
        activity.addOnActionListener(new ExActivity.OnActionListener() {
            @Override
            public void onPause() {
                activity.removeOnActionListener(this);
                if (dialog.isShowing()) {
                    cancel(dialog);
                }
            }
        });
    }

    /**
     * Closes the dialog when the activity is destroyed, so its window does not leak.
     */
    public static void closeOnDestroy(final ExActivity activity, final Dialog dialog) {
        activity.addOnActionListener(new ExActivity.OnActionListener() {
            @Override
            public void onDestroy() {
                activity.removeOnActionListener(this);
                if (dialog.isShowing()) {
                    cancel(dialog);
                }
            }
        });
    }

    public static void fullScreen(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Width: rate of the screen width, at most maxWidth pixels.
     */
    public static void setWidth(Dialog dialog, int maxWidth, float rate) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = Math.min(maxWidth, (int) (dm.widthPixels * rate));
        window.setAttributes(lp);
    }

    /**
     * Width and height: each a rate of the screen's, at most the given pixels.
     */
    public static void setWidthHeight(Dialog dialog, int maxWidth, float widthRate, int maxHeight, float heightRate) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = Math.min(maxWidth, (int) (dm.widthPixels * widthRate));
        lp.height = Math.min(maxHeight, (int) (dm.heightPixels * heightRate));
        window.setAttributes(lp);
    }

    public static void setWidthRate(Dialog dialog, float rate) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.widthPixels * rate);
        window.setAttributes(lp);
    }

    /**
     * The line under the window title of the dialog: height in dp, colour.
     */
    public static void setTitleDivider(Dialog dialog, float height, int color) {
        Context context = dialog.getContext();
        int id = context.getResources().getIdentifier("titleDivider", "id", "android");
        if (id == 0 || dialog.getWindow() == null) {
            return;
        }
        View divider = dialog.getWindow().getDecorView().findViewById(id);
        if (divider == null) {
            return;
        }
        divider.setBackgroundColor(color);
        ViewGroup.LayoutParams lp = divider.getLayoutParams();
        if (lp != null) {
            lp.height = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics()));
            divider.setLayoutParams(lp);
        }
    }
}
