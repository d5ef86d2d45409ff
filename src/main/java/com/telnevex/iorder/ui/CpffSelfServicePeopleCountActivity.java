/*
 * Lets a guest pick a party size from twenty buttons, count_1 to count_20, and hands the chosen
 * button's text back in one of two ways. When launched with a request code, it returns the text as
 * the "people_count" extra with RESULT_OK and closes. When launched with a callback, it keeps the
 * callback in a static field and passes the text plus this activity to it without closing. The
 * back key, the back button and the screen timeout all leave without setting a result.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;

public class CpffSelfServicePeopleCountActivity extends CpffExActivity {
    /**
     * Static, so it outlives this activity and carries into later launches until clearCallback
     * runs. The request-code into does not reset it, so a leftover callback takes precedence over
     * returning a result.
     */
    private static ParamsUtilCallback<Object> mCallback;
    private Holder mHolder;

    public static void into(ExActivity activity, int REQ_CODE) {
        Intent intent = new Intent();
        intent.setClass(activity, CpffSelfServicePeopleCountActivity.class);
        activity.startActivityForResult(intent, REQ_CODE);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    public static void clearCallback() {
        mCallback = null;
    }

    public static void into(ExActivity activity, ParamsUtilCallback<Object> callback) {
        mCallback = callback;
        Intent intent = new Intent();
        intent.setClass(activity, CpffSelfServicePeopleCountActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_people_count);
        mHolder = InjectHandler.init(this, Holder.class);
    }

    @Override
    public void onScreenTimeOut(long timeout) {
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // super.onKeyDown runs for every key but its result is ignored. The method returns true in
        // all cases, so it reports every key as handled.
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }

        // Keys other than back clear card focus on title.
        CardFocusUtil.clear(mHolder.title, keyCode);

        return true;
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_back_btn_click() {
        finishThis();
    }

    public void on_count_click(View v) {
        // All twenty count views share this handler. Each must be a TextView for the cast to
        // succeed, and its displayed text is the value handed back.
        TextView textView = (TextView) v;

        if (mCallback == null) {
            // The result reuses the launching Intent, adding people_count to whatever extras it
            // already carried.
            Intent data = getIntent();
            data.putExtra("people_count", textView.getText().toString());
            setResult(Activity.RESULT_OK, data);
            finishThis();
        } else {
            // In callback mode the activity stays open. Closing it is left to the callback, which
            // receives this activity as its first argument.
            mCallback.callback(this, textView.getText().toString());
        }
    }


    public static class Holder implements VHolder {
        @VInjectClick(click = "on_count_click")
        public View count_1;
        @VInjectClick(click = "on_count_click")
        public View count_2;
        @VInjectClick(click = "on_count_click")
        public View count_3;
        @VInjectClick(click = "on_count_click")
        public View count_4;
        @VInjectClick(click = "on_count_click")
        public View count_5;
        @VInjectClick(click = "on_count_click")
        public View count_6;
        @VInjectClick(click = "on_count_click")
        public View count_7;
        @VInjectClick(click = "on_count_click")
        public View count_8;
        @VInjectClick(click = "on_count_click")
        public View count_9;
        @VInjectClick(click = "on_count_click")
        public View count_10;
        @VInjectClick(click = "on_count_click")
        public View count_11;
        @VInjectClick(click = "on_count_click")
        public View count_12;
        @VInjectClick(click = "on_count_click")
        public View count_13;
        @VInjectClick(click = "on_count_click")
        public View count_14;
        @VInjectClick(click = "on_count_click")
        public View count_15;
        @VInjectClick(click = "on_count_click")
        public View count_16;
        @VInjectClick(click = "on_count_click")
        public View count_17;
        @VInjectClick(click = "on_count_click")
        public View count_18;
        @VInjectClick(click = "on_count_click")
        public View count_19;
        @VInjectClick(click = "on_count_click")
        public View count_20;
        @VInjectClick
        public View back_btn;
        public View title;
    }
}
