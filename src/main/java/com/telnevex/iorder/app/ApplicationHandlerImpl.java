package com.telnevex.iorder.app;

import android.content.Context;

import com.telnevex.core.app.ApplicationHandler;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.call.CallListenReceiver;
import com.telnevex.iorder.call.CallListener;
import com.telnevex.iorder.ui.listener.IOrderCallListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The iorder app's application hooks: keeps the params passed between screens, reads
 * application resources (strings) by name, and hands the call states that CallListenService
 * broadcasts (CallListenReceiver) to the caller pop-up (IOrderCallListener).
 */
public class ApplicationHandlerImpl extends ApplicationHandler {

    private final Map<String, Object> mForwardParams = new HashMap<>();
    private Context mContext;

    @Override
    public void onCreate(ExApplication application) {
        mContext = application;
        CallListenReceiver.start(application);
        // The pop-up is made at the first call: it reads the shop's parameters from the database,
        // which is configured after this runs.
        CallListenReceiver.addListener(new CallListener() {
            @Override
            public void onHungUp(String phoneNumber) {
                IOrderCallListener.getInstance(mContext).onHungUp(phoneNumber);
            }

            @Override
            public void onOffHook(String phoneNumber) {
                IOrderCallListener.getInstance(mContext).onOffHook(phoneNumber);
            }

            @Override
            public void onRinging(String phoneNumber) {
                IOrderCallListener.getInstance(mContext).onRinging(phoneNumber);
            }
        });
    }

    @Override
    public void putForwardParams(String key, Object val) {
        synchronized (mForwardParams) {
            mForwardParams.put(key, val);
        }
    }

    /**
     * The param put under key, removed from here.
     */
    @Override
    public Object takeForwardParams(String key) {
        synchronized (mForwardParams) {
            return mForwardParams.remove(key);
        }
    }

    /**
     * The string resource named key, null when there is none.
     */
    @Override
    public String getApplicationResource(String key) {
        if (mContext == null) {
            return null;
        }
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        return id == 0 ? null : mContext.getString(id);
    }
}
