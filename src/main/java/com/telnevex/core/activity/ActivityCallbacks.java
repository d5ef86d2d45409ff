/*
 * Keeps a process-wide set of ActivityCallback listeners and fans out the beforeCreate,
 * afterCreate and onStart events for an activity to each of them. Registration goes through
 * addCallback and removeCallback. The set ignores duplicate registrations and gives no fixed call
 * order.
 */
package com.telnevex.core.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityCallbacks {

    private static final Set<ActivityCallback> mCallbacks = new HashSet<>();

    public static void addCallback(ActivityCallback callback) {
        mCallbacks.add(callback);
    }

    public static void removeCallback(ActivityCallback callback) {
        mCallbacks.remove(callback);
    }

    public static void beforeCreate(final Activity activity) {
        loopCallbacks(new Callback<ActivityCallback>() {
            @Override
            public void callback(ActivityCallback cb) {
                cb.beforeCreate(activity);
            }
        });
    }

    public static void afterCreate(final Activity activity) {
        loopCallbacks(new Callback<ActivityCallback>() {
            @Override
            public void callback(ActivityCallback cb) {
                cb.afterCreate(activity);
            }
        });
    }

    private static void loopCallbacks(Callback<ActivityCallback> callback) {
        if (mCallbacks.isEmpty()) {
            return;
        }

        // Iterates a copy, so a callback may add or remove callbacks during dispatch without a
        // ConcurrentModificationException; such changes take effect from the next event.
        List<ActivityCallback> list = new ArrayList<>(mCallbacks);
        for (ActivityCallback cb : list) {
            callback.callback(cb);
        }
    }

    public static void onStart(final Activity activity) {
        loopCallbacks(new Callback<ActivityCallback>() {
            @Override
            public void callback(ActivityCallback cb) {
                cb.onStart(activity);
            }
        });
    }


    /**
     * Adapter that lets each public event method supply only the single call to make per listener.
     */
    interface Callback<T> {
        void callback(T t);
    }

    public interface ActivityCallback {
        void beforeCreate(Activity activity);

        void afterCreate(Activity activity);

        void onStart(Activity activity);

    }
}
