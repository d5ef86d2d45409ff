/*
 * Picks one FixedTelDeviceAdapter for the app and routes start-up and listen calls to it.
 * onAppStart also launches CallListenService, whose onCreate then calls listen.
 */
package com.telnevex.iorder.call;

import android.content.Context;

import com.qualenix.logger.Log;
import com.qualenix.spring.core.InstanceFactory;

public class CallListenTool {

    private static FixedTelDeviceAdapter mUsePlatform;
    private static final String TAG = CallListenAndroid.class.getSimpleName();
    private static CallListenAndroid mDefListen = new CallListenAndroid();

    public static void onAppStart(Context context) {
        getFixedTelDeviceAdapter().onAppStart(context);
        CallListenService.start(context);
    }

    static void listen(Context context, CallListener listener) {
        getFixedTelDeviceAdapter().listen(context, listener);
    }

    private static FixedTelDeviceAdapter getFixedTelDeviceAdapter() {
        // Resolved once: the adapter from InstanceFactory is used when it returns one, otherwise
        // CallListenAndroid. The choice then holds for the rest of the process.
        if (mUsePlatform == null) {
            FixedTelDeviceAdapter platform = InstanceFactory.get(FixedTelDeviceAdapter.class);
            if (platform != null) {
                mUsePlatform = platform;
            } else {
                mUsePlatform = mDefListen;
            }

            Log.d(TAG, "use listen platform : " + mUsePlatform.getClass().getName());
        }
        return mUsePlatform;
    }
}
