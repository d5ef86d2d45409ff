/*
 * Puts a settings screen behind a password dialog and shows it with the project's animated
 * transitions. The static into method opens a text dialog with masked input. Only when the typed
 * text equals a fixed string does it start this activity. Otherwise an alert is shown and the
 * dialog stays open. The activity itself only inflates the settings layout, and it sends both the
 * action-bar Up item and the hardware Back key to an animated finish.
 */
package com.telnevex.iorder.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.Key9Dialog;

public class CpffSettingActivity extends CpffExActivity {

    public static void into(final Activity activity) {
        new Key9Dialog.Builder(activity)
                .setTitle("请输入密码")
                .setTextHint("密码")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setCancelable(true)
                .setCancelListener((dialog) -> {
                    dialog.cancel();
                })
                .setConfirmBtnText("确定")
                .setConfirmListener((dialog, text, textHint) -> {
                    // The confirm listener runs on every press, and a wrong entry does not cancel
                    // the dialog, so the user can try again.
                    if ("8888".equals(text)) {
                        Intent intent = new Intent();
                        intent.setClass(activity, CpffSettingActivity.class);
                        activity.startActivity(intent);
                        // Runs after startActivity, the same order used by the other entry points
                        // in this package.
                        ActivityAnimationSwitcherUtils.start(activity);
                        dialog.cancel();
                    } else {
                        AlertUtil.alert(activity, "密码错误！");
                    }
                }).show();

    }

    /**
     * These three hooks are overridden with empty bodies and do not call super, so none of the
     * base class's behaviour for them runs on this screen.
     */
    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void fullScreenOnWindowFocused(boolean hasFocus) {

    }

    @Override
    protected void fullScreenOnPostCreate() {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_setting);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // After the animated finish, Up still falls through to the superclass, so the return
            // value comes from the base implementation.
            case android.R.id.home:
                finishThis();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            // Returning true consumes Back, so the default finish does not run alongside the
            // animated one.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
