/*
 * Answers AbProgressDialog.CanShow through a volatile flag that starts true, so a change made on
 * one thread is seen on others; cancel() clears it, pauses briefly through ThreadUtil and then
 * closes the activity's progress dialog.
 */
package com.telnevex.iorder.dialog;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ThreadUtil;

public class ProgressDialogShowControl implements AbProgressDialog.CanShow {

    private ExActivity activity;
    private volatile boolean can = true;

    public ProgressDialogShowControl(ExActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean can() {
        return this.can;
    }


    @Override
    public boolean beforeShow() {
        return true;
    }

    public void setCan(boolean can) {
        this.can = can;
    }

    public void cancel() {
        this.setCan(false);
        ThreadUtil.sleep(1L);
        AbProgressDialog.close(activity);
    }
}
