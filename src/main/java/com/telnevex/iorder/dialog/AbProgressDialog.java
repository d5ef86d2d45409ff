package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnevex.core.activity.ExActivity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's progress dialog. The static show methods remember the last dialog shown on each
 * activity, so close(activity) can take it down.
 */
public class AbProgressDialog extends ProgressDialog {

    private static final Map<Activity, AbProgressDialog> sShowing = new WeakHashMap<>();

    /**
     * Decides whether a delayed progress dialog still shows when its delay is over.
     */
    public interface CanShow {
        /**
         * false once the work finished before the delay was over.
         */
        boolean can();

        /**
         * Last check right before showing; false skips the dialog.
         */
        boolean beforeShow();
    }

    public AbProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        synchronized (sShowing) {
            sShowing.values().remove(this);
        }
        super.dismiss();
    }

    public static AbProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false, false);
    }

    public static AbProgressDialog show(Context context, CharSequence title, CharSequence message,
                                        boolean indeterminate, boolean cancelable) {
        AbProgressDialog dialog = new AbProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        if (context instanceof Activity) {
            synchronized (sShowing) {
                sShowing.put((Activity) context, dialog);
            }
        }
        return dialog;
    }

    /**
     * Shows the progress dialog only when the work lasts longer than delayMillis: the returned
     * control's cancel() before then keeps it from showing, and closes it after.
     */
    public static ProgressDialogShowControl show(final ExActivity activity, final String message, int delayMillis) {
        final ProgressDialogShowControl control = new ProgressDialogShowControl(activity);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (control.can() && activity.isActivity() && control.beforeShow()) {
                    show(activity, null, message);
                }
            }
        }, delayMillis);
        return control;
    }

    /**
     * Closes the progress dialog last shown on activity by the static show methods.
     */
    public static void close(final ExActivity activity) {
        Runnable close = new Runnable() {
            @Override
            public void run() {
                AbProgressDialog dialog;
                synchronized (sShowing) {
                    dialog = sShowing.remove(activity);
                }
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                        // the window is gone with its activity
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            close.run();
        } else {
            new Handler(Looper.getMainLooper()).post(close);
        }
    }
}
