// Stand-in for the Weipos POS SDK's WeiposImpl (device SDK, on no registry). This is not a Weipos
// device: IsWeiposDevice() answers false, init reports an error, and no device service is given.
package cn.weipass.pos.sdk.impl;

import android.content.Context;

import cn.weipass.pos.sdk.Photograph;
import cn.weipass.pos.sdk.Weipos;

public class WeiposImpl implements Weipos {

    private static final WeiposImpl INSTANCE = new WeiposImpl();

    public static boolean IsWeiposDevice() {
        return false;
    }

    public static Weipos as() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, OnInitListener listener) {
        if (listener != null) {
            listener.onError("不是Weipos设备");
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public Object getService(Class<?> type) {
        return null;
    }

    @Override
    public Photograph openPhotograph() {
        return new Photograph();
    }
}
