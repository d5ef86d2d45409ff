/*
 * Detects user inactivity by polling: a Handler message re-posts itself every 5 seconds and, on
 * each tick, compares the time since the last UI event with the configured timeout. Once that time
 * is exceeded, every registered Watcher is told. onResume supplies the timeout, and polling is
 * only restarted when that value changes. onUIEvent resets the idle clock, so callers must report
 * user input through it.
 */
package com.telnevex.iorder.ui;

import android.os.Handler;
import android.os.Message;

import java.util.HashSet;

public class CpffActivityScreenTimeOutHandler {
    private int HANDLER_VALUE = 110;
    /**
     * Starts at -1 so the first onResume, even with a timeout of 0, counts as a change and starts
     * the polling loop.
     */
    private long last_time_out_val = -1;
    private long time_out_val = 0;// 超时时间
    private final long interval_value = 5 * 1000;// 5s轮循监控一次

    private long lastUIEventTime;
    private transient Handler mScreenTimeOutHandler;
    private HashSet<Watcher> watchers;
    public CpffActivityScreenTimeOutHandler() {
        lastUIEventTime = System.currentTimeMillis();
        watchers = new HashSet<>();
    }
    public void onResume(long timeOutVal){
        time_out_val = timeOutVal;
        onValueChanged();
    }
    public void onUIEvent(){
        lastUIEventTime = System.currentTimeMillis();
    }
    private void onValueChanged(){
        if(time_out_val!=last_time_out_val){
            last_time_out_val = time_out_val;
            if (null == mScreenTimeOutHandler) {
                // The no-argument Handler binds to the calling thread's Looper, so the ticks and
                // the watcher callbacks run on that thread.
                mScreenTimeOutHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // A timeout of zero or below never fires, but the loop keeps ticking.
                        // Example: timeout 60000, last event 61 s ago fires, and firing repeats
                        // every 5 s tick until onUIEvent is called.
                        if ((System.currentTimeMillis() - lastUIEventTime )> last_time_out_val && last_time_out_val>0) {
                            fireOnScreenTimeOut();
                        }
                        mScreenTimeOutHandler.sendEmptyMessageDelayed(HANDLER_VALUE, interval_value);
                    }
                };
            }
            // Clearing pending ticks before posting keeps only one message in the loop.
            mScreenTimeOutHandler.removeMessages(HANDLER_VALUE);
            mScreenTimeOutHandler.sendEmptyMessageDelayed(HANDLER_VALUE, interval_value);

        }
    }
    public void fireOnScreenTimeOut(){
        for (Watcher w : watchers){
            w.onScreenTimeOut(last_time_out_val);
        }
    }
    public void addWatcher(Watcher w){
        watchers.add(w);
    }
    public void removeWatcher(Watcher w){
        watchers.remove(w);
    }
    public interface Watcher{
        public void onScreenTimeOut(long timeOut);
    }

}
