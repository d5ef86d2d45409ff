package com.telnevex.iorder.ui.handler;

import com.telnevex.core.activity.ExActivity;

/**
 * Base of the handlers that run one part of a screen for its activity.
 */
public class BaseHandler {

    protected ExActivity activity;

    public BaseHandler() {
    }

    public BaseHandler(ExActivity activity) {
        this.activity = activity;
    }

    public void setActivity(ExActivity activity) {
        this.activity = activity;
    }

    /**
     * Called by the screen once its views are ready.
     */
    public void onCreate() {
    }

    /**
     * Called by the screen when it is destroyed.
     */
    public void onDestroy() {
    }
}
