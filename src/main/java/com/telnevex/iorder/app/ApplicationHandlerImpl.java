package com.telnevex.iorder.app;

import android.content.Context;

import com.telnevex.core.app.ApplicationHandler;
import com.telnevex.core.app.ExApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The iorder app's application hooks: keeps the params passed between screens, and reads
 * application resources (strings) by name.
 */
public class ApplicationHandlerImpl extends ApplicationHandler {

    private final Map<String, Object> mForwardParams = new HashMap<>();
    private Context mContext;

    @Override
    public void onCreate(ExApplication application) {
        mContext = application;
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
