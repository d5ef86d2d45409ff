/*
 * Shows the about screen: version name, code and git revision, several HTML-formatted text blocks,
 * a link to recommended software, and a top bar whose back arrow closes the screen. A broadcast
 * receiver registered in onCreate and removed in onDestroy finishes the screen when the home key
 * is pressed. Holding the app logo for more than ten seconds flips a persisted test-mode flag in
 * the shared preferences. The back key and the top bar's arrow both close through finishThis, so
 * both use the shared transition animation.
 */
package com.telnevex.core.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.config.Config;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.ChannelUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.WmfTopBar;
import com.jaeger.library.StatusBarUtil;

public class AboutActivity extends ExActivity {
    private WmfTopBar topBar;

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        //透明状态栏
        TranslucentDecorUtil.set(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mjkf_about);
        
        // White status bar with no extra alpha; light mode switches its icons to a dark tint so
        // they stay visible on white.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        TextView tv = findViewById(R.id.about_version);
        // Three lines: version name, version code and git revision, each after its label.
        String aboutText = getString(R.string.mjkf_about_version_label) + Config.VERSION_NAME + "\n" +
                getString(R.string.mjkf_about_version_code) + Config.VERSION_CODE + "\n" +
                "Git版本号：" + Config.GIT_VERSION;
        tv.setText(aboutText);

        findViewById(R.id.about_more_recommend_soft)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Implicit intent by action only, so any activity declaring
                        // ChannelUtils.RECOMMEND_SOFT handles it.
                        Intent i = new Intent(ChannelUtils.RECOMMEND_SOFT);
                        startActivity(i);
                    }
                });

        TextView mjkf_about_url = findViewById(R.id.mjkf_about_url);
        mjkf_about_url.setText(Html.fromHtml(getString(R.string.mjkf_about_url)));

        TextView mjkf_about_copy_right = findViewById(R.id.mjkf_about_copy_right);
        mjkf_about_copy_right.setText(Html.fromHtml(getString(R.string.mjkf_about_copy_right)));

        TextView mjkf_about_slogan = findViewById(R.id.mjkf_about_slogan);
        mjkf_about_slogan.setText(Html.fromHtml(getString(R.string.mjkf_about_slogan)));

        TextView mjkf_about_logos = findViewById(R.id.mjkf_about_logos);
        mjkf_about_logos.setText(Html.fromHtml(getString(R.string.mjkf_about_logos)));

        receiver = new HomeKeyEventBroadCastReceiver();
        // The system sends this action with a reason extra when the home or recent-apps key
        // dismisses dialogs; onDestroy unregisters this same receiver instance.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        topBar = new WmfTopBar(getWindow().getDecorView(), "关于我们");
        topBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThis();
            }
        });

        View logo = findViewById(R.id.app_logo);
        logo.setClickable(true);
        logo.setFocusable(true);
        // pressTime lives in this listener, so it spans one press from ACTION_DOWN to ACTION_UP.
        // Returning false leaves the event unconsumed, so normal click handling still runs.
        logo.setOnTouchListener(new View.OnTouchListener() {

            long pressTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    pressTime = System.currentTimeMillis();
                } else if (action == MotionEvent.ACTION_UP) {
                    // Strictly more than 10000 ms: a press released after 12000 ms toggles the
                    // flag, one released at exactly 10000 ms does not.
                    if (System.currentTimeMillis() - pressTime > 10 * 1000) {
                        //激活测试模式

                        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(getExActivity());

                        boolean testMode = sp.getBoolean("usr_test_mode", false);

                        // Stores the negation of the value just read; apply writes asynchronously.
                        // The message below is chosen from the old value, so true before means
                        // test mode is now off.
                        sp.edit().putBoolean("usr_test_mode", !testMode).apply();


                        if (testMode) {
                            alert("测试模式已关闭");
                        } else {
                            alert("测试模式已打开");
                        }
                    }
                }
                return false;
            }
        });
    }

    // 接收home键点击事件
    private HomeKeyEventBroadCastReceiver receiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Finishes the screen, without the animation, when the close-dialogs broadcast carries the
     * home-key reason. The recent-apps reason is matched but does nothing, and a missing reason is
     * ignored.
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {


        static final String SYSTEM_REASON = "reason";

        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // android.intent.action.CLOSE_SYSTEM_DIALOGS
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        // home key处理点
                        AboutActivity.this.finish();
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        // long home key处理点
                    }
                }
            }
        }
    }


    /**
     * The transition animation is applied on the calling activity after startActivity.
     */
    public static void into(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AboutActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back so the default finish does not run and the animated finishThis is used
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finishThis();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis(){
        ActivityAnimationSwitcherUtils.finish(this);
    }
}
