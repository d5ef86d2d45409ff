/*
 * Keeps one global set of dialog lifecycle listeners and passes each event to every registered
 * listener. beforeCreate and afterCreate are package-private, so only classes in this package can
 * raise them; onStart and registration are public.
 */
package com.telnevex.iorder.dialog;

import android.app.Dialog;

import com.telnevex.iorder.ui.UtilCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AbDialogCallbacks {
    /**
     * A HashSet, so registering the same listener twice has no extra effect and the order in which
     * listeners are called is not fixed.
     */
    private static final Set<ExDialogCallback> mCallbacks = new HashSet<>();

    static void beforeCreate(final Dialog dialog){
        loopCallbacks(callback -> callback.beforeCreate(dialog));
    }

    static void afterCreate(final Dialog dialog){
        loopCallbacks(callback -> callback.afterCreate(dialog));
    }

    public static void addCallback(final ExDialogCallback callback) {
        mCallbacks.add(callback);
    }

    public static void removeCallback(final ExDialogCallback callback) {
        mCallbacks.remove(callback);
    }

    private static void loopCallbacks(final UtilCallback<ExDialogCallback> callback) {
        if (mCallbacks.isEmpty())
            return;
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without breaking the loop.
        List<ExDialogCallback> list = new ArrayList<>(mCallbacks);
        for (ExDialogCallback cb : list)
            callback.callback(cb);
    }

    public static void onStart(final Dialog dialog) {
        loopCallbacks(callback -> callback.onStart(dialog));
    }

    public interface ExDialogCallback {
        void beforeCreate(Dialog dialog);

        void afterCreate(Dialog dialog);

        void onStart(Dialog dialog);
    }
}
