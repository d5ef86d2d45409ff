/*
 * Runs a countdown whose start time lives in a static field mirrored in SharedPreferences, so a
 * running or expired timer survives the screen being recreated and the process restarting.
 * mStartTime holds either a start timestamp in milliseconds or one of two sentinels: -1 for
 * stopped and -2 for timed out. refreshUIForCurrentStatus picks the view state from that value.
 * One static UIHandler drives the ticks: a start message sets its started flag, and each progress
 * message then redraws the bound instance and reschedules itself a second later until an end
 * message arrives. The duration and label are read from CpffSettingFragment on onCreate and
 * onResume, and a duration of 0 hides the timer.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;

public class CpffSelfServiceTimerHandler {
    private static final int WHAT_FOR_PROGRESS = 0;
    private static final int WHAT_FOR_START = 1;
    private static final int WHAT_FOR_END = 2;
    /**
     * Shared by every instance; each constructor rebinds it, so only the most recently created
     * instance receives ticks.
     */
    private static UIHandler handler = new UIHandler();

    public static class UIHandler extends Handler {
        private CpffSelfServiceTimerHandler handler;
        /**
         * Progress messages are dropped while this is false, which is what ends the tick loop
         * after an end message.
         */
        private boolean started = false;
        public void bindHandler(CpffSelfServiceTimerHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_FOR_START) {
                started = true;
            } else if (msg.what == WHAT_FOR_END) {
                started = false;
            } else if (msg.what == WHAT_FOR_PROGRESS && started) {
                handler.refreshTimerUI();
                removeMessages(WHAT_FOR_PROGRESS);
                sendEmptyMessageDelayed(WHAT_FOR_PROGRESS, 1000);
            }
        }

    }

    public  ExActivity mActivity;
    public  Holder mHolder;

    public CpffSelfServiceTimerHandler(ExActivity activity, View view) {
        mActivity = activity;
        mHolder = InjectHandler.init(this,view,Holder.class);
        mHolder.timer_container.setVisibility(View.GONE);

        handler.bindHandler(this);
    }

    /**
     * Example: a timeForOut of 300000 and a start 70500 ms ago give a timeLeft of 229500, shown as
     * 3 minutes, 49 seconds and 500 ms. With a bar maximum of 100, the progress is 70500 * 100 /
     * 300000 = 23.
     */
    private void refreshTimerUI(){
        if(0 == timeForOut){
            return;
        }
        // Both sentinels are negative, so only a real start timestamp passes.
        if(mActivity.isActivity() && mStartTime > TIME_MARK_STOP) {
            long timePast = System.currentTimeMillis() - mStartTime;
            long timeLeft = timeForOut - timePast;
            if(timeLeft > 0){
                int minutes =  (int)(timeLeft / ONE_M);
                int seconds = (int)((timeLeft % ONE_M) / 1000);
                int milliseconds = (int)(timeLeft % 1000);

                // timer_hour receives the minute count.
                mHolder.timer_hour.setText(minutes+"分");
                mHolder.timer_sec.setText(seconds+"秒");
                mHolder.timer_msec.setText(milliseconds+"毫秒");

                mHolder.progress_text.setVisibility(View.VISIBLE);
                mHolder.progress_time_out.setVisibility(View.GONE);

                mHolder.progress_text.setText(timerName+" 还剩："+minutes+"分钟"+seconds+"秒");

                float max = mHolder.progress_bar.getMax();
                int progress = (int) ((float)timePast * max / timeForOut);
                mHolder.progress_bar.setProgress(progress);
            }else{
                on_time_out();
            }
        }
    }

    public  void onCreate() {
        mHolder.timer_container.setVisibility(View.GONE);

        mHolder.left_time_container.setVisibility(View.GONE);
        mHolder.start_timer.setVisibility(View.GONE);
        mHolder.end_timer.setVisibility(View.GONE);

        initFromSP();
        refreshTimeForOutValue();
        refreshUIForCurrentStatus();
    }

    /**
     * Any value greater than -1 is a start time taken from System.currentTimeMillis.
     */
    private static long mStartTime = CpffSelfServiceTimerHandler.TIME_MARK_STOP;
    private static final long TIME_MARK_STOP = -1;
    private static final long TIME_MARK_TIME_OUT = -2;
    private static final long ONE_M = 60 * 1000;
    private static final String key_start_time  = "key_start_time";
    private static SharedPreferences timerSP = SharedPreferencesUtils.get(ExApplication.get(),"cpff_self_service_timer_sp.properties",Context.MODE_PRIVATE);

    private String timerName;
    private long timeForOut;

    private void initFromSP(){
        //从sp 里取出计时
        mStartTime = timerSP.getLong(key_start_time,TIME_MARK_STOP);
    }

    public void onResume(){
        refreshTimeForOutValue();
        refreshUIForCurrentStatus();
    }

    private void refreshTimeForOutValue(){
        timeForOut = CpffSettingFragment.get_cpff_self_service_time_for_out();
        timerName = CpffSettingFragment.get_cpff_self_service_timer_name();
    }

    /**
     * A running timer goes through on_start_timer_click, which restarts the tick loop without
     * touching mStartTime, so the countdown continues from the stored start.
     */
    private void refreshUIForCurrentStatus(){

        if(mStartTime == TIME_MARK_STOP){
            stop_timer();
        }else if(mStartTime == TIME_MARK_TIME_OUT){
            on_time_out();
        }else{
            on_start_timer_click();
        }
    }

    /**
     * Persisting -2 means the next onCreate reopens in the timed-out state instead of resuming the
     * countdown.
     */
    private void on_time_out(){
        setStartTimeValue(TIME_MARK_TIME_OUT);
        if(0 == timeForOut){
            mHolder.timer_container.setVisibility(View.GONE);
            return;
        }

        mHolder.start_timer.setVisibility(View.GONE);
        mHolder.end_timer.setVisibility(View.GONE);

        mHolder.left_time_container.setVisibility(View.GONE);

        mHolder.progress_bar.setProgress(0);
        mHolder.progress_text.setVisibility(View.GONE);
        mHolder.progress_time_out.setVisibility(View.VISIBLE);

        stop_progress();
    }

    /**
     * The field and the stored value change together; apply writes to storage asynchronously.
     */
    private static void setStartTimeValue(long value){
        mStartTime = value;
        timerSP.edit().putLong(key_start_time,value).apply();
    }

    /**
     * Even with no delay the end message is queued, so it runs after messages that are already
     * due.
     */
    private static void stop_progress(){
        handler.sendEmptyMessageDelayed(WHAT_FOR_END,0);
    }

    /**
     * The start message falls due before the first progress message, so the flag is already set
     * when that progress message is handled.
     */
    private static void start_progress(){
        handler.sendEmptyMessageDelayed(WHAT_FOR_START,100);
        handler.sendEmptyMessageDelayed(WHAT_FOR_PROGRESS,200);
    }

    /**
     * Sending end before start resets any running loop, and the new start time makes the next tick
     * count from now.
     */
    public static void startTimer(){
        setStartTimeValue(System.currentTimeMillis());
        stop_progress();
        start_progress();
    }

    /**
     * Can be called without an instance; the view is updated only if an instance has been bound.
     */
    public static void stopTimer(){
        setStartTimeValue(TIME_MARK_STOP);
        if(handler.handler != null){
            handler.handler.stop_timer();
        }
    }

    public void on_start_timer_click(){
        if(0 == timeForOut){
            mHolder.timer_container.setVisibility(View.GONE);
            return;
        }

        mHolder.timer_container.setVisibility(View.VISIBLE);

        mHolder.left_time_container.setVisibility(View.VISIBLE);
        mHolder.start_timer.setVisibility(View.GONE);
        mHolder.end_timer.setVisibility(View.VISIBLE);
        stop_progress();
        start_progress();
    }

    public void on_end_timer_click(){
        AlertUtil.alert(mActivity,"确定要停止计时吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setStartTimeValue(TIME_MARK_STOP);
                stop_timer();
            }
        },true);
    }

    /**
     * Changes only the in-memory value; callers that need the stop to persist call
     * setStartTimeValue first.
     */
    public void stop_timer(){
        mStartTime = TIME_MARK_STOP;

        mHolder.start_timer.setVisibility(View.GONE);
        mHolder.start_timer.setVisibility(View.GONE);
        mHolder.end_timer.setVisibility(View.GONE);

        mHolder.left_time_container.setVisibility(View.GONE);
        stop_progress();
        mHolder.timer_container.setVisibility(View.GONE);
    }

    public static class Holder implements VHolder{

        @VInjectClick
        public View start_timer;
        @VInjectClick
        public View end_timer;

        public View timer_container;

        public View left_time_container;
        public TextView timer_hour;
        public TextView timer_sec;
        public TextView timer_msec;

        public ProgressBar progress_bar;

        public TextView progress_text;

        public TextView progress_time_out;

    }
}
