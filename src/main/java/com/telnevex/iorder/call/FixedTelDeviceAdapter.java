/*
 * Lets another source of call events replace CallListenAndroid when CallListenTool picks it.
 */
package com.telnevex.iorder.call;

import android.content.Context;

public interface FixedTelDeviceAdapter {

    public void onAppStart(Context context);

    public void listen(Context context, CallListener listener);
}
