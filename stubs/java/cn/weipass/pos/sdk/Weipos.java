// Stand-in for the Weipos POS SDK's Weipos service entry (device SDK, on no registry).
package cn.weipass.pos.sdk;

import android.content.Context;

public interface Weipos {

    interface OnInitListener {
        void onInitOk();

        void onError(String message);

        void onDestroy();
    }

    void init(Context context, OnInitListener listener);

    void destroy();

    /** The device service of that type, or null when the device has none. */
    Object getService(Class<?> type);

    Photograph openPhotograph();
}
