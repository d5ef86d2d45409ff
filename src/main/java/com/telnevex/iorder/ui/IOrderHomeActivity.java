/*
 * The home screen of the ordering app, shown after login. On create it sets up an ad carousel,
 * then either hands off to the reservation screen or checks for an update and syncs the local
 * database. Each resume reloads the hotel name, work date and weekday, counts idle and opened
 * tables, and fetches reservation counts, each through an async task whose callback fills the
 * injected views. A popup menu offers a password change that validates the input, calls the server
 * and stores the new password in the session only on success.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnevex.core.activity.AboutActivity;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.OperatorInfo;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.ADItem;
import com.telnevex.iorder.model.ADPlace;
import com.telnevex.iorder.model.AdShowType;
import com.telnevex.iorder.model.AdStatus;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.tool.ServiceAgreementPrivacyPolicy;
import com.telnevex.iorder.ui.async.GetADListTask;
import com.telnevex.iorder.ui.async.GetReserveStatisticsTask;
import com.telnevex.iorder.ui.async.GetTableStatusTask;
import com.telnevex.iorder.ui.handler.UpdateVersionHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Views are injected into mHolder in onCreate, and the ad and popup handlers rely on that having
 * happened first.
 */
public class IOrderHomeActivity extends ExActivity {
    /**
     * Filled by InjectHandler in onCreate; every callback below dereferences it, so it must not be
     * used before setContentView and injection.
     */
    Holder mHolder;

    /**
     * The enabled ads, in the same order as imageUrls, so a banner click position indexes straight
     * into this list.
     */
    private List<ADItem> mAdItems = new ArrayList<>();
    /**
     * Image sources handed to the banner; cleared and refilled together with mAdItems on each ad
     * load.
     */
    private List<String> imageUrls = new ArrayList<>();

    /**
     * Reloads the operator info for the stored session and only starts this screen once that
     * reload reports back, then invokes the caller's callback with null after startActivity so the
     * caller can run its transition.
     */
    public static void into(Activity activity, final UtilCallback<Void> callback) {
        Session session = SessionHandler.readSession();
        OperatorInfo.reload(session, new UtilCallback() {
            @Override
            public void callback(Object o) {
                Intent intent = new Intent();
                intent.setClass(activity, IOrderHomeActivity.class);
                activity.startActivity(intent);

                callback.callback(null);
            }
        });
    }

    /**
     * Applies the translucent window decoration before the base class builds the screen.
     */
    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iorder_home_v2);

        // 沉浸式状态栏
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        // Must come right after setContentView, because injection looks up views in the layout
        // just set.
        mHolder = InjectHandler.init(this, Holder.class);
        // The banner is configured before any ad load can call start on it, so the image loader
        // and click listener are always in place.
        initBanner();
        loadADList();

        // Runs last so that, when it redirects to reservations, the home screen is already built.
        checkAndIntoReserve();
    }

    /**
     * In booking mode this screen only forwards: it opens the reservation screen and closes itself
     * 200 ms later, giving the new screen time to start. Otherwise the update check runs first and
     * the database sync starts only from its callback, so the two never overlap.
     */
    private void checkAndIntoReserve() {
        if (UtilPackage.isBooking()) {
            on_ll_reserve_info_click();
            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);
        } else {
            UpdateVersionHandler.checkAndUpdate(getExActivity(), new UtilCallback() {
                @Override
                public void callback(Object o) {
                    checkAndSynDb();
                }
            });
        }
    }

    /**
     * Dialogs built for this screen use the V1 dialog theme.
     */
    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    /**
     * Fetches the ad place in the background and rebuilds the carousel only when the place is
     * enabled and shown as a carousel; any other status or show type leaves the banner as it was.
     */
    private void loadADList() {
        new GetADListTask(new UtilCallback() {
            @Override
            public void callback(Object o) {
                ADPlace adPlace = (ADPlace) o;
                if (AdStatus.ENABLE == adPlace.getStatus() && AdShowType.CAROUSEL == adPlace.getShowType()) {
                    List<ADItem> items = adPlace.getAdItemList();
                    // With no items the method returns before touching the lists, so the default
                    // image and earlier ads stay as they were.
                    if (items == null || items.isEmpty()) return;

                    // Only enabled items are kept, and each one adds its image URL in the same
                    // pass, keeping the two lists index-aligned; for items A(enabled),
                    // B(disabled), C(enabled), position 1 on the banner is C.
                    List<ADItem> enableItems = new ArrayList<>();
                    imageUrls.clear();
                    for (ADItem item : items) {
                        if (item.isEnable()) {
                            enableItems.add(item);
                            imageUrls.add(item.getImage());
                        }
                    }

                    mAdItems.clear();
                    // The default placeholder image is hidden only when at least one ad survives
                    // the filter; otherwise it remains visible while the banner is started with an
                    // empty list.
                    if (!enableItems.isEmpty()) {
                        // there are available ADs
                        mHolder.img_default.setVisibility(View.GONE);
                        mAdItems.addAll(enableItems);
                    }
                    // 图片banner处理
                    mHolder.banner.setImages(imageUrls);
                    mHolder.banner.start();
                }
            }
        }).execute();
    }

    /**
     * Sets up the carousel once: Glide loading, a 3000 ms slide interval, autoplay and a zoom-out
     * slide animation.
     */
    private void initBanner() {
        mHolder.banner.setImageLoader(new GlideImageLoader());
        mHolder.banner.setDelayTime(3000);
        mHolder.banner.isAutoPlay(true);
        mHolder.banner.setIndicatorGravity(7);
        mHolder.banner.setBannerAnimation(Transformer.ZoomOutSlide);
        mHolder.banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Position comes from the banner's image list, which matches mAdItems index for
                // index.
                ADItem item = mAdItems.get(position);
                String adUrl = item.getUrl();
                try {
                    // Ads without a target URL are not clickable.
                    if (StringUtil.isEmpty(adUrl)) {
                        // 暂无跳转地址
                        return;
                    }
                    // Opens the URL with any app that handles a VIEW intent; a failure such as no
                    // matching app or a bad URI is caught and ignored so the click cannot crash
                    // the screen.
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(adUrl));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    // 跳转失败啊
                }
            }
        });
    }

    /**
     * Everything shown in the dashboard is refreshed on each return to the screen, so counts and
     * dates reflect changes made in other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initDateTime();
        loadAllTableStatus();
        getReserveStatistics(this);
        mHolder.banner.startAutoPlay();
    }

    /**
     * Autoplay is stopped and the banner released when the screen is no longer visible; onResume
     * restarts autoplay.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHolder.banner.stopAutoPlay();
        mHolder.banner.releaseBanner();
    }

    /**
     * Back does not simply close this screen: it asks for confirmation with the app name in the
     * message and, on confirm, exits the whole app at once.
     */
    @Override
    public void onBackPressed() {
        AlertUtil.alert(this, "确定要退出" + RUtils.getString(R.string.app_name) + "吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExitAppUtil.exitAppImmediately(getExActivity());
            }
        }, true);
    }

    /**
     * Loads the system parameters over HTTP; a null result leaves the title, date and weekday
     * unchanged.
     */
    private void initDateTime() {
        SystemParamLoader.loadHttp(new UtilCallback() {
            @Override
            public void callback(Object o) {
                SystemParam result = (SystemParam) o;
                if (result != null) {
                    //酒店
                    mHolder.tv_title.setText(String.format("%s", result.getHotelName()));

                    //工作日期
                    mHolder.tv_date.setText(result.getWorkDate());

                    //星期数
                    long workDateTime = result.getWorkDateTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(workDateTime);
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting
                    // one gives a 0-6 index into WEEK_NAMES; a work date falling on a Wednesday
                    // gives 4 - 1 = 3.
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    // Guards the array index against going below zero.
                    if (dayOfWeek < 0) dayOfWeek = 0;
                    mHolder.tv_week.setText(WEEK_NAMES[dayOfWeek]);

                }
            }
        });
    }

    /**
     * Compares the local database with the server and syncs it; a toast appears only when a sync
     * happened, and nothing is shown when there was no change.
     */
    private void checkAndSynDb() {
        DbIdentifierUtils.checkAndSynDb(getExActivity(), new DbIdentifierUtils.OnDoneListener() {
            @Override
            public void onDone() {
                AlertUtil.toast("同步完成");
            }

            @Override
            public void onNoChanged() {
            }
        });
    }

    public void on_btn_more_click() {
        showPopupMenuForMore(mHolder.btn_more);
    }

    public void on_ll_order_and_settlement_click() {
        MainActivity.into(this, new UtilCallback() {
            @Override
            public void callback(Object o) {
                ActivityAnimationSwitcherUtils.start(getExActivity());
            }
        });
    }

    /**
     * The popup is themed through a ContextThemeWrapper. Three items are removed from the inflated
     * menu before it is shown, so the entries left include change password and the service and
     * privacy policy.
     */
    private void showPopupMenuForMore(View button) {

        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, R.style.IOrderReserveDetailRecentPhonePopupMenuStyle), button);
        popup.getMenuInflater().inflate(R.menu.iorder_home_pop_window, popup.getMenu());
        popup.getMenu().removeItem(R.id.item_feedback);
        popup.getMenu().removeItem(R.id.item_about_us);
        popup.getMenu().removeItem(R.id.item_download);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                             @Override
                                             public boolean onMenuItemClick(MenuItem item) {
                                                 if (item.getItemId() == R.id.item_change_password) {
                                                     onModifyPasswordClicked();
                                                 } else if (item.getItemId() == R.id.item_feedback) {
                                                     onFeedbackItemClicked();
                                                 } else if (item.getItemId() == R.id.item_download) {
                                                     onDownload2dCodeClicked();
                                                 } else if (item.getItemId() == R.id.item_about_us) {
                                                     AboutActivity.into(IOrderHomeActivity.this);
                                                 } else if (item.getItemId() == R.id.item_service_and_policy) {
                                                     ServiceAgreementPrivacyPolicy.forceShow(IOrderHomeActivity.this);
                                                 }
                                                 // Returning true marks every click as handled here.
                                                 return true;
                                             }
                                         }
        );
        popup.show();
    }

    /**
     * Builds a non-cancelable dialog with two password fields; validation and the server call run
     * from the positive button.
     */
    private void onModifyPasswordClicked() {
        View view = View.inflate(this, R.layout.iorder_modify_password, null);
        final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edit);
        final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edit1);

        AlertDialog.createBuilder(this)
                .setTitle("修改密码")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called before validation and paired with the MakeCanCancelDialog call at
                        // the end of this handler and in the cancel button.
                        DialogUtils.MakeNotCancelDialog(dialog);
                        // Both fields are trimmed, so spaces around the password are neither
                        // checked nor sent.
                        final String value = newPasswordEdit.getText().toString().trim();
                        if (StringUtil.isEmpty(value)) {
                            alert("密码不能为空");
                            return;
                        }

                        String rePwd = confirmPasswordEdit.getText().toString().trim();
                        if (!value.equals(rePwd)) {
                            alert("两次输入密码不一致");
                            return;
                        }

                        // The server call runs off the UI thread and takes the new password as its
                        // single parameter, while the progress dialog and the result handling stay
                        // on the UI thread.
                        new AsyncTask<String, String, HttpResult<String>>() {
                            @Override
                            protected void onPreExecute() {
                                showProgressDialog("修改中...");
                            }

                            @Override
                            protected HttpResult<String> doInBackground(String... params) {
                                String newPwd = params[0];
                                return HttpAccess.changePassword(newPwd);
                            }

                            @Override
                            protected void onPostExecute(HttpResult<String> result) {
                                closeProgressDialog();

                                // There are two levels of success: the HTTP call itself, then the
                                // ResultMsg header in the returned XML; either failure is shown as
                                // an alert.
                                if (result.isSuccess()) {
                                    XMLHead head = XMLHead.parse(result.getData());
                                    if (head.isSuccess()) {
                                        Session session = SessionHandler.readSession();
                                        // The stored session is updated only after the server
                                        // accepts the change, so the saved password matches the
                                        // one on the server.
                                        session.pwd = value;
                                        SessionHandler.storeSession(session);
                                        alert(head.ResultMsg);
                                    } else {
                                        alert(head.ResultMsg);
                                    }
                                } else {
                                    alert(result.getMsg());
                                }
                            }
                        }.execute(value);
                        // execute returns at once, so this runs while the request is still in
                        // flight, not after it finishes.
                        DialogUtils.MakeCanCancelDialog(dialog);
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void onFeedbackItemClicked() {
    }

    /**
     * Opens the screen that shows a code for downloading the app, passing the full download
     * address under the extra "url" built from the configured server base URL.
     */
    public void onDownload2dCodeClicked() {
        Intent intent = new Intent();
        String serverUrl = ServerAddressUtils.getServerBaseURL() + "apk/i.apk#mp.weixin.qq.com";
        intent.putExtra("url", serverUrl);
        //第一个参数为上下文，第二个参数是类名
        intent.setClass(this, IOrderDownloadCode2d.class);
        startActivity(intent);
        ActivityAnimationSwitcherUtils.start(this);
    }

    public void on_ll_reserve_info_click() {
        IOrderReserveMainActivity.into(this, false, new UtilCallback() {
            @Override
            public void callback(Object o) {
                ActivityAnimationSwitcherUtils.start(getExActivity());
            }
        });
    }

    /**
     * Reads the session and fetches today's reservation figures; the reservation row is shown only
     * when both the HTTP call and the XML header report success, and hidden otherwise.
     */
    public void getReserveStatistics(ExActivity activity) {
        Session session = SessionHandler.readSession();
        new GetReserveStatisticsTask(session, new UtilCallback() {
            @Override
            public void callback(Object o) {
                final HttpResult result = (HttpResult) o;
                if (result.isSuccess()) {
                    final XMLHeadV2 head = XMLHeadV2.parse((String) result.getData());
                    if (head.isSuccess()) {

                        // Values are trimmed and shown as returned, without being parsed into
                        // numbers.
                        final String reserveCountStr = head.getTextContent("reserve_count").trim();  //预约数
                        final String notArriveCountStr = head.getTextContent("not_arrived_count").trim();  //未抵达预约数

                        mHolder.ll_reserve_states.setVisibility(View.VISIBLE);
                        mHolder.tv_reserve_not_arrive_count.setText(notArriveCountStr);
                        mHolder.tv_reserve_count.setText(reserveCountStr);
                    } else {
                        mHolder.ll_reserve_states.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.ll_reserve_states.setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    /**
     * Fetches every table's state with an empty filter argument and counts idle and opened tables
     * for the dashboard.
     */
    public void loadAllTableStatus() {
        new GetTableStatusTask("", new UtilCallback() {
            @Override
            public void callback(Object o) {
                HttpResult result = (HttpResult) o;
                final ExActivity exActivity = getExActivity();
                // Stops when the activity is no longer available, so the views below are not
                // updated after the screen is gone.
                if (exActivity == null) {
                    return; //该界面已不可见
                }

                if (result != null && result.isSuccess()) {
                    final XMLHead head = XMLHead.parse((String) result.getData());
                    if (head.isSuccess()) {
                        List<TableState> list = XPathUtils.formatList(TableState.class, head.getBodyNodeList());

                        // Counts by state code: "3" is counted as opened and "1" as idle, and
                        // every other code is skipped; states 1, 3, 3, 2 give idle 1 and opened 2.
                        int idle = 0;
                        int opened = 0;
                        for (TableState ts : list) {
                            if (ts.getZt().equals("3")) {
                                opened++;
                            } else if (ts.getZt().equals("1")) {
                                idle++;
                            }
                        }
                        mHolder.ll_table_states.setVisibility(View.VISIBLE);
                        mHolder.tv_idle_count.setText(String.valueOf(idle));
                        mHolder.tv_opened_count.setText(String.valueOf(opened));
                    } else {
                        AlertUtil.alert(IOrderHomeActivity.this, head.getResultMsg());
                        mHolder.ll_table_states.setVisibility(View.GONE);
                    }
                } else {
                    // A null result and a failed call both end in an alert and a hidden table row;
                    // null gets a fixed "NULL Result" message.
                    String msg = null;
                    if (result == null) {
                        msg = "NULL Result";
                    } else {
                        msg = result.getMsg();
                    }
                    AlertUtil.alert(IOrderHomeActivity.this, msg);
                    mHolder.ll_table_states.setVisibility(View.GONE);
                }

            }
        }).execute();
    }

    /**
     * Views bound by name from the layout. Each field marked with VInjectClick has a matching
     * public on_<field>_click method in this class, such as btn_more and on_btn_more_click.
     */
    private static class Holder implements VHolder {
        @VInjectClick
        public LinearLayout ll_order_and_settlement;

        @VInjectClick
        public LinearLayout ll_reserve_info;

        @VInjectClick
        public View btn_more;

        @VInjectClick
        public View rl_item_reserve_num;

        @VInjectClick
        public View rl_item_reserve_no_use_num;

        @VInjectClick
        public View rl_idle_state_num;

        @VInjectClick
        public View rl_opened_state_num;

        /**
         * Summary rows that the status loaders show or hide depending on whether their request
         * succeeded.
         */
        public LinearLayout ll_table_states;
        public LinearLayout ll_reserve_states;

        public TextView tv_title;
        public TextView tv_date;
        public TextView tv_week;

        public TextView tv_idle_count;
        public TextView tv_opened_count;
        public TextView tv_reserve_not_arrive_count;
        public TextView tv_reserve_count;

        public ImageView img_default;
        public Banner banner;
    }

    /**
     * Weekday names starting with Sunday, matching the DAY_OF_WEEK - 1 index computed in
     * initDateTime.
     */
    public static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四",
            "周五", "周六"};

    private static final SimpleDateFormat SDF = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * The reservation count tiles open the same reservation screen as the reservation entry, and
     * the table state tiles below open the order and settlement screen.
     */
    public void on_rl_item_reserve_num_click() {
        on_ll_reserve_info_click();
    }

    public void on_rl_item_reserve_no_use_num_click() {
        on_ll_reserve_info_click();
    }

    public void on_rl_idle_state_num_click() {
        on_ll_order_and_settlement_click();
    }

    public void on_rl_opened_state_num_click() {
        on_ll_order_and_settlement_click();
    }

    /**
     * Inner class used as the banner's image loader; each slide is shown center-cropped.
     */
    public class GlideImageLoader extends ImageLoader {

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Loads through the application context instead of the passed one, and
            // DiskCacheStrategy.ALL caches both the original and the resized image on disk.
            Glide.with(ExApplication.get()).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        }
    }
}
