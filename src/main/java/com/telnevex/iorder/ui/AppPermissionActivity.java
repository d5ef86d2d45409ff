/*
 * A screen that explains why the app needs certain permissions and lets the user act on each one.
 * into() serializes the PermissionItem list to JSON, and onCreate reads it back from the intent
 * extras. onCreate then fills two lists, a numbered list of reasons and one row per item with its
 * grant status. A tap on a row goes to onAppItemClick, which acts on the item's
 * PermissionAppStrategy by opening settings, requesting the permission or running the item's own
 * callback. When the screen finishes, the callbacks registered under each item's UUID are removed.
 * toNotificationSettingPage is a separate static helper that opens the system notification
 * settings.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.tool.AppSettingPageManager;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.PermissionUtils;
import com.telnevex.iorder.view.WmfTopBar;
import com.jaeger.library.StatusBarUtil;

import java.util.List;

public class AppPermissionActivity extends ExActivity {

    /**
     * Set in onCreate before the item lists are built, since every row reads its containers.
     */
    private Holder mHolder;
    private WmfTopBar mTopBar;
    /**
     * Kept so onDestroy can find each item's UUID when the screen finishes.
     */
    private List<PermissionItem> mAppPermissionItems;
    /**
     * Request code used for every runtime permission request made from this screen.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 2199;


    /**
     * Chooses the intent by API level. On 26 and above it uses EXTRA_APP_PACKAGE. On 21 to 25 it
     * passes the package and uid as "app_package" and "app_uid" extras. Below 21 it opens the app
     * details page. NEW_TASK is set in every case.
     */
    public static void toNotificationSettingPage(ExActivity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {//5.0以下
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_app_permission);

        //沉浸式
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);


        mHolder = InjectHandler.init(this, Holder.class);


        //初始化位置
        if (ExApplication.isTablet(this)) {
            ViewGroup.LayoutParams ll = mHolder.ll_mobile_view.getLayoutParams();
            ll.width = ViewUtils.getDipPx(this.getResources(), 480);
        }


        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String whyTitle = intent.getStringExtra("whyTitle");
        // When false, no grant check is made and every row shows "去设置".
        boolean checkState = intent.getBooleanExtra("checkState", false);

        mHolder.tv_why_title.setText(whyTitle);

        // The items are rebuilt from the JSON written by into(), so they are new objects, not the
        // caller's instances.
        List<PermissionItem> appPermissionItems = GsonUtil.toList(intent.getStringExtra("appPermissionItems"), PermissionItem.class);
        mAppPermissionItems = appPermissionItems;

        refreshUiByAppPermissionItems(appPermissionItems, checkState);


        mTopBar = new WmfTopBar(this.getWindow().getDecorView(), title);


        mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThis();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed for good, the items' callbacks are dropped; into() registers new ones each time.
        if (isFinishing()) {
            for (PermissionItem item : mAppPermissionItems) {
                PermissionAppStrategy.removeCallback(item.getUuid());
            }
        }
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(this);
    }

    /**
     * Both containers are emptied first, so calling this again replaces the rows instead of adding
     * to them.
     */
    private void refreshUiByAppPermissionItems(List<PermissionItem> appPermissionItems, boolean checkState) {
        mHolder.ll_why_items.removeAllViews();
        int currentNo = 0;
        for (final PermissionItem item : appPermissionItems) {

            View view = View.inflate(this, R.layout.activity_app_permission_why_desc_item, null);

            TextView noTv = view.findViewById(R.id.tv_why_desc_no);
            TextView descTv = view.findViewById(R.id.tv_why_desc);

            // Numbering starts at 1, giving "1、", "2、" and so on, in list order.
            noTv.setText(String.format("%s、", ++currentNo));
            descTv.setText(item.getWhyDesc());

            mHolder.ll_why_items.addView(view);

        }


        mHolder.ll_app_items.removeAllViews();

        for (final PermissionItem item : appPermissionItems) {
            View view = View.inflate(this, R.layout.activity_app_permission_app_item, null);

            TextView titleTv = view.findViewById(R.id.tv_app_item_title);
            TextView statusTv = view.findViewById(R.id.tv_status);
            TextView arrowRight = view.findViewById(R.id.tv_arrow_right);

            // "已授权" needs all three: checkState on, a non-empty permission and a granted check. An
            // item with no permission string always shows "去设置".
            if (checkState && StringUtil.isNotEmpty(item.getPermission()) && PermissionUtils.isGranted(item)) {
                statusTv.setText("已授权");
                statusTv.setTextColor(RUtils.getColor(R.color.holo_green_light));
            } else {
                statusTv.setText("去设置");
                statusTv.setTextColor(RUtils.getColor(R.color.gray1));
            }

            titleTv.setText(item.getTitle());

            mHolder.ll_app_items.addView(view);


            PermissionAppStrategy appStrategy = item.getAppStrategy();
            // NONE rows get no click listener. INVISIBLE hides the arrow but keeps its space, so
            // the rows stay aligned.
            if (PermissionAppStrategy.NONE == appStrategy) {
                arrowRight.setVisibility(View.INVISIBLE);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        onAppItemClick(item);


                    }
                });
            }
        }
    }

    /**
     * Does the same NONE check as the row setup, so a call from anywhere else on a NONE item also
     * does nothing.
     */
    private void onAppItemClick(PermissionItem item) {
        PermissionAppStrategy appStrategy = item.getAppStrategy();

        if (PermissionAppStrategy.NONE == appStrategy) {
            return;
        }

        if (PermissionAppStrategy.INTO_SETTING == appStrategy) {

            // Items with a permission go to the permission page and the rest go to the general
            // settings page.
            if (StringUtil.isNotEmpty(item.getPermission())) {
                AppSettingPageManager.permissionPage();
            } else {
                AppSettingPageManager.settingPage();
            }


        } else if (PermissionAppStrategy.REQUEST_FIRST_AND_SETTING == appStrategy) {
            // The top activity is used only to reach the default preferences, while the request
            // itself is made from this activity.
            ExActivity activity = ExActivity.getTopActivity();

            // The key is per permission string. For example, a null permission gives
            // "is_call_app_permission_null".
            final String key = "is_call_app_permission_" + item.getPermission();
            // Only the first tap asks in the app. The flag is written before the request, so every
            // later tap opens settings whatever the user chose.
            if (SharedPreferencesUtils.getDefault(activity).getBoolean(key, false)) {
                if (StringUtil.isNotEmpty(item.getPermission())) {
                    AppSettingPageManager.permissionPage();
                } else {
                    AppSettingPageManager.settingPage();
                }
            } else {
                SharedPreferencesUtils.getDefault(activity)
                        .edit()
                        .putBoolean(key, true)
                        .apply();

                ActivityCompat.requestPermissions(this, new String[]{
                        item.getPermission()
                }, PERMISSIONS_REQUEST_CODE);
            }


        } else if (PermissionAppStrategy.REQUEST == appStrategy) {
            // Unlike REQUEST_FIRST_AND_SETTING, this asks again on every tap and never falls back
            // to settings.
            ActivityCompat.requestPermissions(this, new String[]{
                    item.getPermission()
            }, PERMISSIONS_REQUEST_CODE);
        } else if (PermissionAppStrategy.CALLBACK == appStrategy) {

            item.getAppStrategyCall().run();
        } else {
            // Any strategy not handled above ends in an exception instead of being ignored.
            throw new IllegalStateException("not support");
        }

    }

    /**
     * Finishes with the same transition as the back icon in the top bar.
     */
    public void on_btn_all_set_done_click() {
        finishThis();
    }


    /**
     * Opens this app's details page. A failure to start it is printed, not thrown.
     */
    private static void goIntentSetting(Activity pActivity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", pActivity.getPackageName(), null);
        intent.setData(uri);
        try {
            pActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is passed as one JSON string extra, and the transition animation runs after
     * startActivity.
     */
    public static void into(ExActivity activity, String title, String whyTitle, boolean checkState,
                            List<PermissionItem> appPermissionItems) {

        Intent intent = new Intent();
        intent.setClass(activity, AppPermissionActivity.class);


        intent.putExtra("title", title);
        intent.putExtra("whyTitle", whyTitle);
        intent.putExtra("checkState", checkState);
        intent.putExtra("appPermissionItems", GsonUtil.toJson(appPermissionItems));

        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }


    private static class Holder implements VHolder {
        @VInjectClick
        private View btn_all_set_done;
        private LinearLayout ll_app_items;
        private LinearLayout ll_why_items;
        private TextView tv_why_title;
        private View ll_mobile_view;
    }

}
