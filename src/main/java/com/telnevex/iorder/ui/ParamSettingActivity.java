/*
 * Shows the parameter settings screen with a translucent decor, a white status bar with light-mode
 * icons and a top bar whose back chevron closes the screen. The hardware back key and the chevron
 * both leave through finishThis, so both use the same animated finish.
 */
package com.telnevex.iorder.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.view.WmfTopBar;
import com.jaeger.library.StatusBarUtil;

public class ParamSettingActivity extends ExActivity {
    private WmfTopBar topBar;

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // from the layout take its styling.
        setTheme(R.style.Theme_CPFF_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_param_setting);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        topBar = new WmfTopBar(getWindow().getDecorView(), "参数设置");
        topBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, v -> finishThis());
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish never runs and only the
        // animated exit in finishThis is used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }
}
