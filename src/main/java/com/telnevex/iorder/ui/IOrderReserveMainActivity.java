/*
 * Shows the table-booking screen for one date and one meal section. It reads table groups, usable
 * tables and meal sections from the local database, then fetches that date's and section's
 * bookings and the live table status, and fills static maps that a list adapter and other classes
 * read through the public static getters. onCreate either calls onDataReady directly or first runs
 * a version check and database sync; onDataReady builds the views, loads local data, loads
 * bookings and starts a 60-second status refresh. A minute tick, broadcasts matching
 * ZeroMqHandler.FILTER and results from the detail screen trigger reloads. Separate 3-second loops
 * keep trying to start the call-listening service and show a banner while it is not running.
 */
package com.telnevex.iorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.AppActionReceiver;
import com.telnevex.core.app.ApplicationUtils;
import com.telnevex.core.app.DefaultAppActionListener;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.DateUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.call.CallListenService;
import com.telnevex.iorder.call.CallListenTool;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.MealSection;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.ReserveTable;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.ProgressDialogShowControl;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.adapter.ReserveGroupAdapter;
import com.telnevex.iorder.ui.async.GetTableStatusTask;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.ReserveHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.UpdateVersionHandler;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.view.SelectDownPopWindow;
import com.telnevex.iorder.view.WmfTopBar;
import com.qualenix.logger.Log;
import com.jaeger.library.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most booking state lives in static fields shared by every instance, so the getters below return
 * whatever the last completed load wrote.
 */
public class IOrderReserveMainActivity extends ExActivity {

    Holder mHolder;
    private WmfTopBar topBar;
    public static int REQUEST_CODE = 100;
    private static final String TAG = "ReserveMainActivity";
    private static final int TIMER = 999;
    /**
     * Table number (th) to live status. Filled by loadTableStatus and cleared whenever the
     * selected date and section do not need live status.
     */
    private static Map<String, TableState> mTableStateMap = new HashMap<>();

    /**
     * Returns null when no status is loaded for the table, which is the case on any date other
     * than today or outside the selected meal section.
     */
    public static TableState getTableState(String th) {
        return mTableStateMap.get(th);
    }

    /**
     * 是否有定台的预定
     */
    private static Map<String, ReserveTable> mBusyTableMap = new HashMap<>();
    /**
     * 是否有定台的预定, 请先调用loadReserveList
     */
    public static boolean isTableBusy(String tableNo, Integer reserveId) {
        // A table counts as busy only when it has a reserve-table row that belongs to a different
        // booking. For example, if table A01 is held by booking 7, isTableBusy("A01", 7) is false
        // and isTableBusy("A01", 8) is true; a table with no row is never busy.
        ReserveTable rt = mBusyTableMap.get(tableNo);
        return rt != null && !rt.getReserve_id().equals(reserveId);
    }
    /**
     * Group number (lbh) to a map of table number to DishTable, for tables booked in the current
     * date and section. Because the inner map is keyed by table number, a table booked by several
     * rows counts once.
     */
    private static Map<String, Map<String, DishTable>> mReserveGroupMap = new HashMap<>();

    /**
     * 返回已预定数量不包括已使用的
     * @return
     */
    public static int getGroupReservedCount(String lbh) {
        // Counts distinct booked tables in the group; a group with no bookings has no entry and
        // gives 0.
        Map<String, DishTable> twMap = mReserveGroupMap.get(lbh);
        if (twMap == null) {
            return 0;
        }
        return twMap.size();
    }

    /**
     * Group number to tables whose live status is not idle and that are not already in the group's
     * booked map, so the used and booked counts never share a table.
     */
    private static Map<String, Map<String, DishTable>> mUsedMap = new HashMap<>();

    /**
     * 返回使用中的台位数量
     * @param lbh
     * @return
     */
    public static int getGroupUsedTableCount(String lbh) {
        Map<String, DishTable> twMap = mUsedMap.get(lbh);
        if (twMap == null) {
            return 0;
        }
        return twMap.size();
    }

    /**
     * Static switch read by RefreshTableStatusHandler. scheduleRefreshTableStatus sets it and
     * onDestroy clears it.
     */
    private static boolean isNeedRefresh = true;
    /**
     * key为预定桌号， 请先调用loadReserveList
     */
    private static Map<String, Reserve> mTableReserveMap = new HashMap<>();

    /**
     * Returns the whole Reserve for a table, or null; both the search filter and item clicks rely
     * on this map.
     */
    public static Reserve getTableReserve(String tableNo) {
        return mTableReserveMap.get(tableNo);
    }

    /**
     * Group picker source: GROUP_ALL_TABLE at index 0 followed by every database group.
     */
    private List<TableGroup> allTableGroups = new ArrayList<>();
    /**
     * Group number to the groups to display. For a real group this is a one-element list; for the
     * all-tables entry it holds every group that has at least one usable table.
     */
    private Map<String, List<TableGroup>> mGroupMap = new HashMap<>();
    private ReserveGroupAdapter mGroupAdapter;
    private ReserveGroupAdapter mSearchGroupAdapter;
    private List<TableGroup> searchResultList = new ArrayList<>();
    private String mSelectDate;
    private String mShopName;
    private SelectDownPopWindow mSelectGroupWindow;
    /**
     * Backs mGroupAdapter. It is cleared and refilled in place so that the adapter keeps the same
     * list instance.
     */
    private List<TableGroup> mNeedShowGroups = new ArrayList<>();

    /**
     * The zero-padded yyyy-MM-dd form lets runOnceMinute compare dates as plain strings.
     */
    private static final String SDF = "yyyy-MM-dd";
    private SelectDownPopWindow mSelectSectionWindow;

    private List<MealSection> mMealSectionList = new ArrayList<>();
    /**
     * Stays null until loadMealSections finds at least one section; arrival times, section numbers
     * and status loading all handle the null case.
     */
    private MealSection mMealSection;
    /**
     * Registered in onCreate and removed in onDestroy, so runOnceMinute fires roughly once a
     * minute while the screen exists.
     */
    private final DefaultAppActionListener mTimeTickListener = new DefaultAppActionListener() {
        @Override
        public void onReceiveTimeTick(Intent intent) {
            runOnceMinute();
        }
    };

    /**
     * The callback runs right after startActivity returns, before the new screen is created;
     * utilCallback must not be null. Set newTask when calling from a non-activity context.
     */
    public static void into(Context context, boolean newTask, UtilCallback<Void> utilCallback) {
        Intent intent = new Intent();
        intent.setClass(context, IOrderReserveMainActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        utilCallback.callback(null);
    }

    /**
     * Registered in onResume. It parses the "message" extra as JSON, ignores unparseable payloads
     * and reloads bookings with loadUI false.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Map<String, Object> jo = SoldOutDishListHandler.parseJsonToMap(TAG, message);
            if (jo == null) {
                return;
            }
            String eventName = (String) jo.get("EVENT_NAME");
            // Only these four bill or booking events cause a reload; any other EVENT_NAME is
            // ignored.
            boolean isUpdateRefresh = StringUtil.isIn(eventName, "NOTIFY_BILL_SHROFF", "NOTIFY_Update_Book_Order",
                    "NOTIFY_CREATE_BILL", "NOTIFY_BOOKING_ORDER_CANCEL");
            if (isUpdateRefresh) {
                loadReserveList(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iorder_reserve_main);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        // Binds the Holder views. This must happen before anything below touches mHolder.
        mHolder = InjectHandler.init(this, Holder.class);

        topBar = new WmfTopBar(getWindow().getDecorView(), "预订管理");
        // In booking mode this back icon is hidden again by setOnBookingApp, because the back key
        // then asks whether to exit the app.
        topBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, v ->
                ActivityAnimationSwitcherUtils.finish(getExActivity()));
        // The settings icon appears only on API 23 and above, the same bound below which
        // checkAndAlertSetNeedPermissions does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            topBar.showLeftBtn1Icon(R.string.fa_setting, 22, v -> setNeedPermissions());
        }
        topBar.showRightBtn1Icon(R.string.fa_search, 22, v -> {
            on_btn_search_click();
        });

        // In booking mode onDataReady waits until the version check and database sync call back;
        // otherwise the local database is used as it is.
        if (UtilPackage.isBooking()) {
            setOnBookingApp();
        } else {
            onDataReady();
        }

        AppActionReceiver.addTimeTick(mTimeTickListener);

        mHolder.et_search_keyword.addTextChangedListener(new ExTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = mHolder.et_search_keyword.getText().toString().trim();
                // Skips the work when the trimmed text has not changed, for example when only
                // spaces were added.
                if (mLastSearchKeyword.equals(keyword)) {
                    return;
                }
                mLastSearchKeyword = keyword;
                // An empty keyword restores the filter box and the normal adapter.
                if (keyword.length() == 0) {
                    mHolder.ll_filter_box.setVisibility(View.VISIBLE);
                    mHolder.recycler_table_group.setAdapter(mGroupAdapter);
                    mGroupAdapter.notifyDataSetChanged();
                    return;
                }
                if (keyword.length() < 1) {
                    return;
                }
                // The search adapter is built lazily with the count tip turned off.
                if (mSearchGroupAdapter == null) {
                    mSearchGroupAdapter = new ReserveGroupAdapter(getExActivity(), searchResultList);
                    mSearchGroupAdapter.setShowCountTip(false);
                }
                searchResultList.clear();
                // Keeps a table only if it has a booking whose customer name contains the keyword,
                // or, for keywords longer than 3 characters, whose phone contains it. So "138"
                // matches names only, while "1380" also checks phones; tables without a booking
                // never match.
                for (TableGroup group : mNeedShowGroups) {
                    List<DishTable> dishTables = group.getDishTables();
                    if (dishTables == null) {
                        continue;
                    }
                    List<DishTable> resultTables = new ArrayList<>();
                    for(DishTable dishTable : dishTables) {
                        Reserve reserve = getTableReserve(dishTable.getBh());
                        if (reserve != null) {
                            boolean isAdd = false;
                            String name = reserve.getCustomer_name();
                            if (name != null && name.contains(keyword)) {
                                isAdd = true;
                            }
                            String tel = reserve.getTelephone();
                            if (keyword.length() > 3 ) {
                                if (tel != null && tel.contains(keyword)) {
                                    isAdd = true;
                                }
                            }
                            if (!isAdd) {
                                continue;
                            }
                            resultTables.add(dishTable);
                        }
                    }

                    if (resultTables.isEmpty()) {
                        continue;
                    }
                    // Works on a copy of the group so the original keeps its full table list for
                    // the normal view.
                    TableGroup needAddGroup = new TableGroup().copyFrom(group);
                    needAddGroup.setDishTables(resultTables);
                    searchResultList.add(needAddGroup);
                }
                mHolder.ll_filter_box.setVisibility(View.GONE);

                mHolder.recycler_table_group.setAdapter(mSearchGroupAdapter);
                mSearchGroupAdapter.notifyDataSetChanged();
            }
        });
        // First banner check, 3 s after creation.
        ApplicationUtils.postDelayed(() -> checkCallListenerServiceAndTip(), 3000);
    }

    /**
     * 跨天和时间切换到了另一个餐段时需要更新
     */
    private void runOnceMinute() {
        // If the current date is later than the selection, the selection moves to today. A
        // selection of yesterday becomes today after midnight, while a future selection is left
        // alone because only a positive comparison triggers the move.
        String sdfDate = getCurrentDate();
        boolean needReload = false;
        if (mSelectDate != null) {
            if (sdfDate.compareTo(mSelectDate) > 0) {
                mSelectDate = sdfDate;
                mHolder.tv_date.setText(sdfDate);
                needReload = true;
            }
        }
        if (!isCurrentWorkDate(mSelectDate)) {
        } else {
            // Only on today's date: once the time passes the current section's end, for example
            // 14:01 against an end of 14:00, a section is chosen again by time.
            String hm = getCurrentHourMinute();
            if (mMealSectionList.size() > 0) {
                if (hm.compareTo(mMealSection.getEnd_time()) > 0) {
                    MealSection newMealSection = getMealSectionByHourMinute(hm);
                    // Compares by reference, so the screen switches only when the lookup returns a
                    // different section object.
                    if (newMealSection != null && newMealSection != mMealSection) {
                        onSelectMealSection(newMealSection, false);
                        needReload = true;
                    }
                }
            }
        }
        if (needReload) {
            // A zero-day shift re-reads the date label, refreshes the weekday label and reloads
            // bookings.
            tv_date_add_day(0);
        }
    }

    /**
     * Tries, in order, the section containing the time, the first section in list order that
     * starts later, the last section that ends earlier, and finally the last section. With
     * 11:00–14:00 and 17:00–21:00, 15:30 gives the 17:00 section and 22:00 gives the 17:00–21:00
     * section. The list must not be empty, which both callers check.
     */
    private MealSection getMealSectionByHourMinute(String hm) {
        MealSection newMealSection = getMealSection(hm, mMealSectionList);
        if (newMealSection == null) {
            newMealSection = getMealSectionNext(hm, mMealSectionList);
        }
        if (newMealSection == null) {
            newMealSection = getMealSectionPrev(hm, mMealSectionList);
        }
        if (newMealSection == null) {
            newMealSection = mMealSectionList.get(mMealSectionList.size() - 1);
        }
        return newMealSection;
    }

    /**
     * 设置为订餐应用
     */
    private void setOnBookingApp() {
        // Booking mode initialises the messaging handler before the version check, then hides the
        // back icon because the back key is handled in onKeyDown.
        ParamSettingFragment.setShowBcInputOnSend(true);
        ZeroMqHandler.init();
        checkVersionAndSyncDb();
        topBar.hideLeftBtn0();
    }

    /**
     * 检查并提示开启相应权限
     */
    private void checkAndAlertSetNeedPermissions() {
        // Tries to start the call service on every call. The permission screen is shown at most 3
        // times in total and at least 2 days apart (2*24*3600*1000 = 172,800,000 ms, which fits in
        // an int). Both the count and the time are kept in shared preferences, so the limit
        // survives restarts; on the very first run the stored time is 0 and the screen opens at
        // once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        String alertMsgCntKey = "alert_set_permission_cnt";
        String lastAlertMillsKey = "last_alert_set_permission_millis";
        SharedPreferences spf = SharedPreferencesUtils.getMinJieKaiFaProperties(this);
        int alertCnt = spf.getInt(alertMsgCntKey, 0);
        long lastAlertMills = spf.getLong(lastAlertMillsKey, 0);
        startCallListenService();
        if (alertCnt < 3) {
            long currMills = System.currentTimeMillis();
            if (currMills - lastAlertMills > 2 * 24 * 3600 * 1000) {
                alertSetNeedPermissions();
                spf.edit().putInt(alertMsgCntKey, alertCnt + 1).apply();
                spf.edit().putLong(lastAlertMillsKey, currMills).apply();
            }
        }
    }

    /**
     * From Android P on, this needs FOREGROUND_SERVICE granted and notifications enabled. Until
     * both hold, it returns false and retries every 3 s until the screen is destroyed.
     */
    final boolean startCallListenService() {
        boolean hasPermission = true;
        // Below Android P no foreground-service permission is checked, so only the notification
        // setting matters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE);
            hasPermission = result == PackageManager.PERMISSION_GRANTED;
        }
        boolean isNotificationsEnabled = false;
        // Notifications are checked only once the permission is granted; otherwise the flag stays
        // false.
        if (hasPermission) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            isNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        }
        if (hasPermission && isNotificationsEnabled) {
            CallListenTool.onAppStart(this);
            return true;
        }
        Log.d(TAG, "can not start CallListenService no permission");
        if (!mIsDestroyed) {
            ApplicationUtils.postDelayed(() -> startCallListenService(), 3000);
        }
        return false;
    }

    /**
     * 提示需要开启那些权限
     */
    private void alertSetNeedPermissions() {
        setNeedPermissions();
    }

    /**
     * Builds the items that AppPermissionActivity lists, in this order. The call-log item requests
     * the permission first and then falls back to settings; the notification item opens the
     * notification settings page; the overlay item names a permission without setting a strategy
     * here; the auto-start and battery items carry only a description.
     */
    private List<PermissionItem> getNeedPermissionItems() {
        String appName = RUtils.getString(R.string.app_name);
        List<PermissionItem> items = new ArrayList<>();
        items.add(new PermissionItem().setPermission(Manifest.permission.READ_CALL_LOG)
                .setTitle("读取通话记录")
                .setAppStrategy(PermissionAppStrategy.REQUEST_FIRST_AND_SETTING)
                .setWhyDesc("将读取通话记录权限改成始终允许，客户来电时才能获取手机号来提取资料展示。"));
        // The notification item is added only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new PermissionItem().setTitle("允许通知栏")
                    .setAppStrategyCall(() -> {
                        // Uses the activity on top when the item is clicked, which is the
                        // permission screen rather than this one.
                        ExActivity activity = ExActivity.getTopActivity();
                        AppPermissionActivity.toNotificationSettingPage(activity);
                    })
                    .setWhyDesc("允许通知栏显示" + appName + "信息后，才能启动前台服务，才能返回系统桌面后" + appName + "不会被系统关闭。"));
        }
        items.add(new PermissionItem().setPermission("android.permission.SYSTEM_OVERLAY_WINDOW")
                .setTitle("允许显示悬浮窗")
                .setWhyDesc("将显示悬浮窗权限改为始终允许，客户来电时才能弹出客户资料显示窗口。"));
        items.add(new PermissionItem().setTitle("允许自启动")
                .setWhyDesc("将自启动权限打开，是为了应用意外停止后，系统能将监听来电服务启动起来，方便监听来电客户信息。"));
        items.add(new PermissionItem().setTitle("省电策略改成无限制")
                .setWhyDesc("将省电策略改成无限制，是为了防止当预订应用后台运行后，手机系统会为了省电自动关闭应用，" +
                        "经测试，迅手订餐宝并不会耗太多电量。"));
        // This extra item, with no action, is added only when Build.DISPLAY contains this tag.
        if (Build.DISPLAY.contains("KT8001_2C")) {
            items.add(new PermissionItem().setTitle("云视讯电话机设置")
                    .setAppStrategy(PermissionAppStrategy.NONE)
                    .setWhyDesc("在云视讯电话机中为了防止" + appName + "使用过程中突然跳转到拨号中，可以进入电话机的拨号》更多》设置》摘机或唤醒屏幕设置中，取消选中屏保退出后跳转拨号，取消选中唤醒屏幕后跳转拨号，取消选中挂机后退出应用。"));
        }
        return items;
    }

    /**
     * 设置需要的权限
     */
    private void setNeedPermissions() {
        String appName = RUtils.getString(R.string.app_name);
        AppPermissionActivity.into(this, "设置" + appName + "权限", "为了" + appName + "能正常运行，需要设置如下权限",
                false, getNeedPermissionItems());
    }

    /**
     * The order matters. initView creates mGroupAdapter, which later steps notify;
     * loadDishTableGroups fills allTableGroups for selectFirstGroup and mAllTableMap for the
     * booking callback; loadMealSections sets mMealSection before loadReserveList reads its
     * number. The refresh icon is added only here, after the data is ready.
     */
    final void onDataReady() {
        initView();
        loadDishTableGroups();
        loadMealSections();
        selectFirstGroup();
        loadReserveList(true);
        scheduleRefreshTableStatus();
        topBar.showRightBtn0Icon(R.string.fa_refresh, 23, v -> {
            loadReserveList(true);
        });
        checkAndAlertSetNeedPermissions();
    }

    private void checkVersionAndSyncDb() {
        // After the version check, the database sync reaches onDataReady both when it changed data
        // (with a toast) and when nothing changed.
        UpdateVersionHandler.checkAndUpdate(getExActivity(), o -> {
            DbIdentifierUtils.checkAndSynDb(getExActivity(), new DbIdentifierUtils.OnDoneListener() {
                @Override
                public void onDone() {
                    AlertUtil.toast("同步完成");
                    onDataReady();
                }

                @Override
                public void onNoChanged() {
                    onDataReady();
                }
            });
        });
    }

    /**
     * Starts empty, so an initial empty text change does nothing.
     */
    private String mLastSearchKeyword = "";
    /**
     * Set in onDestroy; the 3-second retry loops check it and stop.
     */
    private boolean mIsDestroyed;

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration runs on every resume inside a try that ignores any failure.
        try {
            registerReceiver(mReceiver, ZeroMqHandler.FILTER);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Ignores the exception thrown when the receiver was never registered.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        AppActionReceiver.removeTimeTick(mTimeTickListener);
        // Clearing the static flag and the queued message ends the 60-second refresh loop.
        isNeedRefresh = false;
        mHandler.removeMessages(TIMER);
        mIsDestroyed = true;
    }

    /**
     * The handler holds the activity only through a weak reference.
     */
    private RefreshTableStatusHandler mHandler = new RefreshTableStatusHandler(this);
    /**
     * The first status check runs 60 s after the data is ready; from then on the handler reposts
     * itself.
     */
    private void scheduleRefreshTableStatus() {
        isNeedRefresh = true;
        Message message = mHandler.obtainMessage(TIMER);
        mHandler.sendMessageDelayed(message, 60 * 1000);
    }

    /**
     * Live status is loaded only when the selection is today and the current time lies inside the
     * selected section. In every other case, for example tomorrow, both status maps are emptied so
     * the list shows no occupancy.
     */
    private void checkDateAndMealSectionToLoadTableStatus() {
        if (needLoadTableStates(mSelectDate, mMealSection)) {
            loadTableStatus("");
        } else {
            mTableStateMap.clear();
            mUsedMap.clear();
            mGroupAdapter.notifyDataSetChanged();
        }
    }

    private void loadTableStatus(String tableGroupId) {
        // Clears the old status before the request so that stale occupancy is not counted while it
        // runs.
        mTableStateMap.clear();
        mUsedMap.clear();
        new GetTableStatusTask(tableGroupId, result -> {
            ExActivity activity = getExActivity();
            if (activity == null) {
                return;
            }
            if (result != null && result.isSuccess()) {
                XMLHead head = XMLHead.parse(result.getData());
                if (head.isSuccess()) {
                    List<TableState> tableStates = XPathUtils.formatList(TableState.class, head.getBodyNodeList());
                    for (TableState tableState : tableStates) {
                        String tableNo = tableState.getTh();
                        mTableStateMap.put(tableNo, tableState);

                        // Non-idle tables go into the used map unless the group's booked map
                        // already holds them. That map is current when this is called from the
                        // booking callback; the 60-second timer uses whatever the last booking
                        // load left.
                        if (!tableState.isIdle()) {
                            DishTable dishTable = mAllTableMap.get(tableNo);
                            if (dishTable != null) {
                                String lbh = dishTable.getLbh();
                                Map<String, DishTable> groupMap = mReserveGroupMap.get(lbh);
                                if (groupMap != null && groupMap.containsKey(tableNo)) {
                                    continue;
                                }
                                Map<String, DishTable> twMap = mUsedMap.get(lbh);
                                if (twMap == null) {
                                    twMap = new HashMap<>();
                                    mUsedMap.put(lbh, twMap);
                                }
                                twMap.put(tableNo, dishTable);
                            }
                        }
                    }
                    // The adapter is refreshed only if at least one status came back.
                    if (!mTableStateMap.isEmpty()) {
                        mGroupAdapter.notifyDataSetChanged();
                    }
                } else {
                    AlertUtil.alert(this, head.getResultMsg());
                }

            } else {
                // A null result means the request itself failed; otherwise the server's message is
                // shown.
                String msg;
                if (result == null) {
                    msg = "请求失败";
                } else {
                    msg = result.getMsg();
                }
                AlertUtil.alert(this, msg);
            }
        }).execute();
    }

    private void selectFirstGroup() {
        // Index 0 is always GROUP_ALL_TABLE, so the screen opens on the all-tables view.
        onTableGroupSelected(allTableGroups.get(0));
    }

    private void initView() {
        SystemParam read = SystemParamLoader.read();
        // The hotel name from the system parameters replaces the title set in onCreate.
        mShopName = read.getHotelName();
        topBar.setTitle(mShopName);
        mSelectDate = getCurrentDate();
        mHolder.tv_date.setText(mSelectDate);

        initTableList();
    }

    public static String getCurrentDate() {
        return DateUtil.format(SDF, new Date());
    }

    /**
     * 24-hour HH:mm, matched against the meal-section times.
     */
    public static String getCurrentHourMinute() {
        return DateUtil.format("HH:mm", new Date());
    }

    private void initTableList() {

        // Built over mNeedShowGroups, which onTableGroupSelected refills in place.
        mGroupAdapter = new ReserveGroupAdapter(this, mNeedShowGroups);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        mHolder.recycler_table_group.setLayoutManager(linearLayoutManager);
        DividerItemDecoration decor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decor.setDrawable(RUtils.getDrawable(R.drawable.gray00));
        mHolder.recycler_table_group.addItemDecoration(decor);
        mHolder.recycler_table_group.setAdapter(mGroupAdapter);
    }

    /**
     * 查看订台信息
     */
    public void onItemClickListener(DishTable dishTable) {
        Intent intent = new Intent();
        if (dishTable == null) {
            intoReserveDetailActivity(intent, "", -1);
            return;
        }
        String tableNo = dishTable.getBh();
        Reserve reserve = mTableReserveMap.get(tableNo);
        if (reserve != null) {
            intent.putExtra("cancelOnNoReserveData", false);
            intoReserveDetailActivity(intent, tableNo, reserve.getId());
            return;
        }
        TableState tableState = getTableState(dishTable.getBh());
        if (tableState != null && "0".equals(tableState.getZt())) {
            AlertUtil.toast("餐台已损坏");
            return;
        }
        List<ReserveTable> reserveTableList = new ArrayList<>();
        ReserveTable reserveTable = ReserveTable.createBy(dishTable);
        reserveTableList.add(reserveTable);

        ProgressDialogShowControl showControl = AbProgressDialog.show(getExActivity(), "处理中...", 500);

        Reserve newReserve = Reserve.createEmpty();
        newReserve.setCustomer_num(0);
        if (mMealSection != null) {
            newReserve.setMealSectionNoVal(mMealSection.getNo());
        }
        // The arrival time is the selected date, a space and the section's start time, or 23:59
        // when no section exists.
        newReserve.setArrive_time(mSelectDate + " " + (mMealSection == null ? "23:59" : mMealSection.getStart_time()));

        ReserveHandler.addUpdateReserve(reserveTableList, newReserve, false, message -> {
            showControl.cancel();
            if (!"success".equals(message)) {
                AlertUtil.alert(getExActivity(), message);
                return;
            }
            intent.putExtra("cancelOnNoReserveData", true);
            // Reads newReserve's id inside the callback, after addUpdateReserve has run.
            // cancelOnNoReserveData is true on this path and false for an existing booking.
            intoReserveDetailActivity(intent, dishTable.getBh(), newReserve.getId());
        });
    }

    private void intoReserveDetailActivity(Intent intent, String tableNo, Integer reserveId) {
        // -1 stands for no meal section, the same value loadReserveList uses.
        Integer mealSectionNo = mMealSection == null ? -1 : mMealSection.getNo();
        intoReserveDetailActivity(this, intent, tableNo, reserveId, mSelectDate, mealSectionNo);
    }

    /**
     * @param reserveId obj id
     */
    public static void intoReserveDetailActivity(Context context, Intent intent, String tableNo, Integer reserveId,
                                                 String selectDate,
                                                 Integer mealSectionNo) {
        intent.putExtra("tableNo", tableNo);
        intent.putExtra("reserveId", reserveId);
        intent.putExtra("date", selectDate);
        intent.putExtra("mealSectionNo", mealSectionNo);
        intent.setClass(context, IOrderReserveDetailActivity.class);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, REQUEST_CODE);
            ActivityAnimationSwitcherUtils.start(activity);

        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the detail screen returns RESULT_OK with change set to true.
        if (REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            boolean change = data.getBooleanExtra("change", false);
            if (change) {
                loadReserveList(true);
            }
        }
    }

    /**
     * Table number to DishTable, for tables where KYD is 1 only; tables outside this map are never
     * counted in any group map.
     */
    private Map<String, DishTable> mAllTableMap = new HashMap<>();

    /**
     * Example: tables A1 and A2 in group 1, B1 in group 2, and group 3 with none. This gives
     * mGroupMap 1→[g1], 2→[g2], 3→[g3 with null tables] and all→[g1, g2].
     */
    private void loadDishTableGroups() {
        //读取台位分组
        List<TableGroup> tableGroups = DBInterface.readAll(TableGroup.class);
        allTableGroups.addAll(tableGroups);
        // Inserted at the front so the picker shows it first and selectFirstGroup picks it.
        allTableGroups.add(0, TableGroup.GROUP_ALL_TABLE);

        //读取可用台位并按分组归类
        List<DishTable> whereDishTables = DBInterface.readByWhere(DishTable.class,
                "KYD =?", "1");

        Map<String, List<DishTable>> mOrderMap = new HashMap<>(10);
        for (DishTable dishTable : whereDishTables) {
            mAllTableMap.put(dishTable.getBh(), dishTable);
            String lbh = dishTable.getLbh();
            List<DishTable> dhList = mOrderMap.get(lbh);
            if (dhList == null) {
                dhList = new ArrayList<>();
                mOrderMap.put(lbh, dhList);
            }
            dhList.add(dishTable);
        }

        //分组绑定资料
        List<TableGroup> canReserveGroups = new ArrayList<>();
        for (TableGroup dutyTab : tableGroups) {
            List<DishTable> list1 = mOrderMap.get(dutyTab.getBh());
            // Groups without usable tables get a null list, which the search loop skips.
            dutyTab.setDishTables(list1);
            List<TableGroup> tableGroupList = new ArrayList<>();
            tableGroupList.add(dutyTab);
            if (list1 != null) {
                canReserveGroups.add(dutyTab);
            }
            mGroupMap.put(dutyTab.getBh(), tableGroupList);
        }
        mGroupMap.put(TableGroup.GROUP_ALL_TABLE.getBh(), canReserveGroups);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In booking mode the back key asks to confirm and exits the app instead of closing the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && UtilPackage.isBooking()) {
            AlertUtil.confirm(this,
                    "确定要退出" + RUtils.getString(R.string.app_name) + "应用吗？",
                    (dialog, which) -> ExitAppUtil.exitAppImmediately(getExActivity()));
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void on_btn_search_click() {
        AnimationLoader.startAnimationShow(mHolder.fl_search_box, R.anim.slide_in_from_right);
    }

    public void on_ll_pick_date_click() {
        // The picker opens on the current selection and cannot go earlier than today.
        Date parse = DateUtil.parse(SDF, mSelectDate);
        Date current = DateUtil.parse(SDF, getCurrentDate());
        Calendar now = Calendar.getInstance();
        now.setTime(parse);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(current);
        IOrderReserveMainDatePickerDialog datePickerDialog = new IOrderReserveMainDatePickerDialog();
        // Refreshes the list when the dialog is detached.
        datePickerDialog.setDetachCallback(o -> {
            if (mGroupAdapter != null) {
                mGroupAdapter.notifyDataSetChanged();
            }
        });
        datePickerDialog.initialize((view, year, monthOfYear, dayOfMonth) -> {
            // The picker gives a 0-based month, so it adds 1 and zero-pads. Month index 2 and day
            // 5 become "03" and "05", which keeps the SDF format.
            monthOfYear += 1;
            String monthStr = monthOfYear < 10 ? "0" + monthOfYear + "" : monthOfYear + "";
            String dateStr = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
            setSelectDate(year + "-" + monthStr + "-" + dateStr);
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setMinDate(calendar2);
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    private void setSelectDate(String date) {
        // The label must be written first, because tv_date_add_day(0) reads the date from it and
        // then sets mSelectDate.
        mHolder.tv_date.setText(date);
        tv_date_add_day(0);
    }

    /**
     * Does nothing when no date is selected yet. The callback rebuilds the static booking maps
     * from scratch, then refreshes the list and decides whether to load live status.
     */
    private void loadReserveList(boolean loadUI) {
        String selectWorkDate = mSelectDate;
        Integer mealSectionNo = mMealSection == null ? -1 : mMealSection.getNo();
        if (StringUtil.isEmpty(selectWorkDate)) {
            return;
        }
        ReserveHandler.loadReserveList(selectWorkDate, mealSectionNo,
                IOrderReserveMainActivity.this, loadUI, (reserves, reserveTables) -> {

            mTableReserveMap.clear();

            mBusyTableMap.clear();
            mReserveGroupMap.clear();
            for(ReserveTable reserveTable : reserveTables) {
                String tableNo = reserveTable.getTable_no();
                Integer reserveId = reserveTable.getReserve_id();
                // Rows without a booking id are skipped completely, so the table is neither busy
                // nor booked.
                if (reserveId == null) {
                    continue;
                }
                DishTable dishTable = mAllTableMap.get(tableNo);
                if (dishTable != null) {
                    // Tables with an empty LBH are still marked busy but are not counted in any
                    // group.
                    if (StringUtil.isNotEmpty(dishTable.LBH)) {
                        Map<String, DishTable> dishTableMap = mReserveGroupMap.get(dishTable.LBH);
                        if (dishTableMap == null) {
                            dishTableMap = new HashMap<>();
                            mReserveGroupMap.put(dishTable.LBH, dishTableMap);
                        }
                        dishTableMap.put(tableNo, dishTable);
                    }
                }


                // When a table has several rows, the last one wins in both maps.
                mBusyTableMap.put(tableNo, reserveTable);
                Reserve reserve = null;
                // Finds the booking by a linear scan. If no booking matches, the table stays busy
                // but getTableReserve returns null.
                for (Reserve res : reserves) {
                    if (reserveId.equals(res.getId())) {
                        reserve = res;
                        break;
                    }
                }
                if (reserve != null) {
                    mTableReserveMap.put(tableNo, reserve);
                }
            }
            mGroupAdapter.notifyDataSetChanged();
            checkDateAndMealSectionToLoadTableStatus();
        });
    }


    private void loadMealSections() {
        List<MealSection> mealSectionList = DBInterface.readAll(MealSection.class);
        if (mealSectionList != null && !mealSectionList.isEmpty()) {
            mMealSectionList.addAll(mealSectionList);
        }
        // Hides the section picker when there are no sections. Otherwise it picks a section for
        // the current time without reloading, because onDataReady loads bookings right after.
        if (mMealSectionList.isEmpty()) {
            mHolder.rl_pick_meal_section.setVisibility(View.GONE);
        } else {
            mHolder.rl_pick_meal_section.setVisibility(View.VISIBLE);
            String currentTimeStr = DateUtil.format("HH:mm", new Date());
            MealSection mealSection = getMealSectionByHourMinute(currentTimeStr);
            onSelectMealSection(mealSection, false);
        }
    }

    /**
     * The section must not be null. Reloading happens only when loadUI is true, as it is for a
     * pick from the dropdown.
     */
    private void onSelectMealSection(MealSection mealSection, boolean loadUI) {
        mMealSection = mealSection;
        mHolder.rl_pick_meal_section.setVisibility(View.VISIBLE);
        mHolder.tv_meal_section.setText(mMealSection.getName());
        if (loadUI) {
            loadReserveList(true);
        }
    }

    public void on_rl_pick_meal_section_click() {
        // Lists every section; picking one reloads bookings for it.
        List<NameIDModel> nameIDModels = new ArrayList<>(mMealSectionList);
        mSelectSectionWindow = new SelectDownPopWindow(this, nameIDModels);
        mSelectSectionWindow.setAnimationStyle(R.anim.zoom_in_500);
        mSelectSectionWindow.showAsDropDown(mHolder.rl_pick_meal_section);
        mSelectSectionWindow.setOnSelectListener(model -> {
            if (model instanceof MealSection) {
                onSelectMealSection((MealSection) model, true);
            }
        });
    }

    public void on_rl_pick_table_group_click() {
        // Changing group only changes which groups are shown. The booking maps already cover every
        // table, so nothing is reloaded.
        List<NameIDModel> nameIDModels = new ArrayList<>(allTableGroups);
        mSelectGroupWindow = new SelectDownPopWindow(this, nameIDModels);
        mSelectGroupWindow.setAnimationStyle(R.anim.zoom_in_500);
        mSelectGroupWindow.showAsDropDown(mHolder.rl_pick_table_group);

        mSelectGroupWindow.setOnSelectListener(model -> {
            if (model instanceof TableGroup) {
                TableGroup tableGroup = (TableGroup) model;
                onTableGroupSelected(tableGroup);
            }
        });
    }

    private void onTableGroupSelected(TableGroup tableGroup) {
        mHolder.tv_group_name.setText(tableGroup.getMc());
        // An unknown group number leaves the list empty.
        List<TableGroup> groups = mGroupMap.get(tableGroup.getBh());
        mNeedShowGroups.clear();
        if (groups != null && !groups.isEmpty()) {
            mNeedShowGroups.addAll(groups);
        }

        mGroupAdapter.notifyDataSetChanged();
    }


    private static class Holder implements VHolder {
        public TextView tv_group_name;
        public TextView tv_meal_section;

        @VInjectClick
        public RelativeLayout rl_pick_meal_section;

        @VInjectClick
        public View btn_date_arrow_left;

        @VInjectClick
        public View btn_date_arrow_right;

        @VInjectClick
        public RelativeLayout rl_pick_table_group;
        @VInjectClick
        public View ll_pick_date;
        public TextView tv_date;
        public TextView tv_week;
        public RecyclerView recycler_table_group;
        public View ll_filter_box;
        private View fl_search_box;
        private EditText et_search_keyword;
        @VInjectClick
        private View btn_search_done;
        @VInjectClick
        private View btn_auth;

        private View rl_service_not_run;
    }


    public void on_btn_date_arrow_left_click() {
        tv_date_add_day(-1);
    }

    public void on_btn_date_arrow_right_click() {
        tv_date_add_day(+1);
    }


    /**
     * Reads the date from the label, not from mSelectDate, and shifts it by the given number of
     * days. A result before today leaves everything unchanged; otherwise the date, the weekday
     * label (for example 下周五 plus a 明天-style tag) and the bookings are updated.
     */
    public void tv_date_add_day(int day) {
        String dateStr = mHolder.tv_date.getText().toString();
        Date date = DateUtil.parse(SDF, dateStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, day);
        int dayDiff = DateUtil.dayDiff(new Date(), calendar.getTime());
        if (dayDiff < 0) {
            return;
        }

        String weekStr = getWeekStr(calendar);
        String weekDayStr = getWeekDayStr(calendar.get(Calendar.DAY_OF_WEEK));
        String dayNickName = getDayNickName(calendar);
        dayNickName = StringUtil.isEmpty(dayNickName) ? "" : "(" + dayNickName + ")";
        mSelectDate = DateUtil.format(SDF, calendar.getTime());
        mHolder.tv_date.setText(mSelectDate);
        mHolder.tv_week.setText(weekStr + weekDayStr + dayNickName);
        loadReserveList(true);
    }

    /**
     * Labels the three days from today onward and returns nothing for other days.
     */
    private String getDayNickName(Calendar calendar) {
        int dayDiff = DateUtil.dayDiff(new Date(), calendar.getTime());
        if (dayDiff == 0) {
            return "今天";
        } else if (dayDiff == 1) {
            return "明天";
        } else if (dayDiff == 2) {
            return "后天";
        }
        return "";
    }

    private String getWeekStr(Calendar calendar) {
        // Names weeks up to two away in either direction and falls back to the plain weekday
        // prefix.
        int weekDiff = DateUtil.weekDiff(new Date(), calendar.getTime());
        if (weekDiff == 0) {
            return "周";
        }
        if (weekDiff == -1) {
            return "上周";
        }
        if (weekDiff == -2) {
            return "上上周";
        }
        if (weekDiff == 1) {
            return "下周";
        }
        if (weekDiff == 2) {
            return "下下周";
        }
        return "星期";
    }

    /**
     * Maps the Calendar day constants to Chinese numerals; an unknown value gives an empty string.
     */
    public static String getWeekDayStr(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return "一";
            case Calendar.TUESDAY:
                return "二";
            case Calendar.WEDNESDAY:
                return "三";

            case Calendar.THURSDAY:
                return "四";
            case Calendar.FRIDAY:
                return "五";
            case Calendar.SATURDAY:
                return "六";
            case Calendar.SUNDAY:
                return "日";
            default:
                return "";
        }
    }

    public void on_btn_auth_click() {
        setNeedPermissions();
    }

    public void on_btn_search_done_click() {
        AnimationLoader.startAnimationHide(mHolder.fl_search_box, R.anim.slide_out_from_right, new AnimationLoader.DoneListener() {
            @Override
            public void onDone(View view) {
                // Clearing the text also fires the watcher, which restores the normal view; the
                // lines below set the same state explicitly.
                mHolder.et_search_keyword.setText("");
                mHolder.ll_filter_box.setVisibility(View.VISIBLE);
                mHolder.recycler_table_group.setAdapter(mGroupAdapter);
                if (mSearchGroupAdapter != null) {
                    mSearchGroupAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * First runs 3 s after onCreate. The banner stays visible and is rechecked every 3 s until the
     * service reports running or the screen is destroyed.
     */
    final void checkCallListenerServiceAndTip() {
        if (mIsDestroyed) {
            return;
        }
        if (CallListenService.isRunning()) {
            mHolder.rl_service_not_run.setVisibility(View.GONE);
            return;
        }
        mHolder.rl_service_not_run.setVisibility(View.VISIBLE);
        ApplicationUtils.postDelayed(() -> checkCallListenerServiceAndTip(), 3000);
    }


    /**
     * 检测是否需要加载台位数据, 只加载当天的和只加载当前餐段
     * @param mSelectDate
     * @param mMealSection
     */
    static boolean needLoadTableStates(String mSelectDate, MealSection mMealSection) {
        return isCurrentWorkDate(mSelectDate) && mMealSection != null &&
                inMealSection(mMealSection, DateUtil.format("HH:mm", new Date()));
    }

    /**
     * A null or unparseable date counts as not today.
     */
    static boolean isCurrentWorkDate(String mSelectDate) {
        if (mSelectDate != null) {
            Date selectDate;
            try {
                selectDate = DateUtil.parse(SDF, mSelectDate);
            } catch (Exception e) {
                return false;
            }
            int dayDiff = DateUtil.dayDiff(selectDate, new Date());
            return dayDiff == 0;
        }
        return false;
    }

    /**
     * Turns HH:mm into HH:mm:ss so mixed formats compare correctly as strings, for example "09:30"
     * becomes "09:30:00". Any other form, such as "9:30", is returned unchanged.
     */
    private static String fixHourMinute(String hm) {
        if (hm.matches("\\d{2}:\\d{2}:\\d{2}")) {
            return hm;
        } else if (hm.matches("\\d{2}:\\d{2}")) {
            return hm + ":00";
        }
        return hm;
    }

    /**
     * Returns the first section in list order whose range contains the time.
     */
    static MealSection getMealSection(String hourMinute, List<MealSection> mMealSectionList) {
        for (MealSection mealSection : mMealSectionList) {
            if (inMealSection(mealSection, hourMinute)) {
                return mealSection;
            }
        }
        return null;
    }

    /**
     * Returns the first section in list order that starts strictly after the time, so list order
     * decides which one wins when several start later.
     */
    static MealSection getMealSectionNext(String hourMinute, List<MealSection> mealSectionList) {
        hourMinute = fixHourMinute(hourMinute);
        for (MealSection mealSection : mealSectionList) {
            String start_time = fixHourMinute(mealSection.getStart_time());
            if (start_time.compareTo(hourMinute) > 0) {
                return mealSection;
            }
        }
        return null;
    }

    /**
     * Scans from the end and returns the last-listed section that ended strictly before the time.
     */
    static MealSection getMealSectionPrev(String hourMinute, List<MealSection> mealSectionList) {
        hourMinute = fixHourMinute(hourMinute);
        for (int i = mealSectionList.size() - 1; i >= 0; i--) {
            MealSection mealSection = mealSectionList.get(i);
            String end_time = fixHourMinute(mealSection.getEnd_time());
            if (end_time.compareTo(hourMinute) < 0) {
                return mealSection;
            }
        }
        return null;
    }
    /**
     * Both ends are inclusive: with 11:00–14:00, "14:00" becomes "14:00:00" and is still inside.
     */
    static boolean inMealSection(MealSection mealSection, String hourMinute) {
        hourMinute = fixHourMinute(hourMinute);
        String start_time = fixHourMinute(mealSection.getStart_time());
        String end_time = fixHourMinute(mealSection.getEnd_time());
        return hourMinute.compareTo(start_time) >= 0 && hourMinute.compareTo(end_time) <= 0;
    }

    /**
     * Drives the 60-second status refresh.
     */
    private static class RefreshTableStatusHandler extends Handler {
        private WeakReference<IOrderReserveMainActivity> mActivity;
        private RefreshTableStatusHandler(IOrderReserveMainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            IOrderReserveMainActivity activity = mActivity.get();
            // Stops when the activity has been collected or the static flag is cleared, and does
            // not repost in that case.
            if (activity != null && isNeedRefresh) {
                activity.checkDateAndMealSectionToLoadTableStatus();
                // Reposts itself, so after each status check the next one follows 60 s later.
                Message msg2 = activity.mHandler.obtainMessage(TIMER);
                activity.mHandler.sendMessageDelayed(msg2, 60 * 1000);
            }
        }
    }

}
