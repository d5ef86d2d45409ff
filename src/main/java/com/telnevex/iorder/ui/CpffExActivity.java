package com.telnevex.iorder.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.FullScreenHandler;

/**
 * Base activity that keeps the screen full-screen through FullScreenHandler hooks on post-create,
 * focus gain and dialog creation. It holds a wake lock from onCreate until onDestroy. All
 * instances share one static screen-timeout handler. Each resumed activity registers as a watcher,
 * reports the resume as user activity and passes its own timeout; it unregisters on stop.
 */
public class CpffExActivity extends ExActivity implements CpffActivityScreenTimeOutHandler.Watcher{

    /**
     * Static, so every activity shares one idle clock and one polling loop; it is created lazily
     * in the first onCreate.
     */
    private transient static CpffActivityScreenTimeOutHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAndroidScreenTimeOutHandler();

        startWakeLock();
    }

    @Override
    public void onDialogCreate(Dialog dialog) {
        super.onDialogCreate(dialog);
        fullScreenOnDialogCreate(dialog);
    }
    protected void fullScreenOnDialogCreate(Dialog dialog){
        FullScreenHandler.onDialogCreate(dialog);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreenOnWindowFocused(hasFocus);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fullScreenOnPostCreate();
    }
    protected void fullScreenOnWindowFocused(boolean hasFocus){
        if (hasFocus) {
            FullScreenHandler.onWindowFocused(this);
        }
    }
    protected void fullScreenOnPostCreate(){
        FullScreenHandler.onPostCreate(this);
    }
    /**
     * Returning 0 disables timeout firing; subclasses override this to enable it.
     */
    public long getScreenTimeOut(){
        return 0;
    }
    private void initAndroidScreenTimeOutHandler(){
        if(handler==null){
            handler = new CpffActivityScreenTimeOutHandler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The watcher set is a HashSet, so repeated resumes do not register twice. The idle clock
        // is reset before the timeout is applied, so a resumed screen does not time out at once.
        handler.addWatcher(this);
        handler.onUIEvent();
        handler.onResume(getScreenTimeOut());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered on stop rather than pause, so a paused but visible activity still receives
        // timeouts.
        handler.removeWatcher(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press resets the shared idle clock.
        handler.onUIEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startWakeLock in onCreate.
        pauseWakeLock();
    }

    @Override
    public void onScreenTimeOut(long timeOut) {

    }
}
