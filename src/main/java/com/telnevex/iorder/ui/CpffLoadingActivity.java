/*
 * Startup screen that clears the cached server address, asks for permissions, and then routes the
 * user. On success it notifies the application, then either hands off to the queue screen or shows
 * the loading layout. In the loading case it waits two seconds, builds the dish list data on a
 * background thread, and opens the main screen. On failure it shows an alert whose button exits
 * the app.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.PermissionHandler;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.os.AsyncTask;

public class CpffLoadingActivity extends CpffExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ServerAddressUtils.clearCache();

        PermissionHandler.request(this, new UtilCallback() {
            @Override
            public void callback(Object obj) {
                // Only the exact string "success" counts as granted; any other value, including
                // null, takes the failure path.
                String code = (String) obj;
                // 授权成功
                if ("success".equals(code)) {
                    // The application-level grant handler runs before this activity decides where
                    // to route.
                    ExApplication.get().onPermissionGrant();
                    CpffLoadingActivity.this.onPermissionGrant();
                } else {
                    CpffLoadingActivity.this.onPermissionGrantFailure();
                }
            }
        });
    }

    private void onPermissionGrantFailure() {
        AlertUtil.alert(this, "授权失败", "部分权限授权失败\n请退出后重试\n如果还是不行请安装后重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExitAppUtil.exitAppImmediately(getExActivity());
            }
        }, false, false);
    }

    private void onPermissionGrant() {
        if (QueueMainActivity.into_queue_application()) {
            QueueMainActivity.into(this);
            // The activity finishes right away in the queue branch, so the loading layout is never
            // shown there.
            this.finish();
        } else {
            this.setContentView(R.layout.cpff_loading);
            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intoCpffApp();
                }
            }, 2000);
        }
    }

    final void intoCpffApp() {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // This runs off the main thread. Navigation waits in onPostExecute until the dish
                // data init returns.
                DishListDataHandler.init();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent = new Intent();
                intent.setClass(getExActivity(), CpffMainActivity.class);
                startActivity(intent);
                ActivityAnimationSwitcherUtils.start(getExActivity());
                ExApplication.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The loading activity stays alive for one second after the switch
                        // animation starts.
                        finish();
                    }
                }, 1000);
            }
        }.execute(0);
    }
}
