/*
 * Runs the dining-table screen: it shows table groups through an embedded fragment, filters and
 * searches them from the top bar, and routes a tapped table by its state to prebook info, table
 * clearing, table opening or an existing bill. onCreate must build mHolder, the filter handler,
 * the fragment reference and the top bar before the first initAndRefresh, which reads all four;
 * onResume runs initAndRefresh again and then a database sync. Three background sources feed
 * refreshes back into the fragment: the pre-order checker's listener, a 30-second polling thread
 * that posts to a main-thread Handler, and a broadcast receiver for MQ messages that triggers a
 * silent sync. onDestroy stops the first two and unregisters the third.
 */
package com.telnevex.iorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableFilter;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.TableStatus;
import com.telnevex.iorder.db.VisitCountEntity;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.PreOrder;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.CheckAndSelectIOrderModelHandler;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.MoreItemHandler;
import com.telnevex.iorder.ui.handler.NotifyNewCustomerCallHandler;
import com.telnevex.iorder.ui.handler.PreBookTicketHandler;
import com.telnevex.iorder.ui.handler.PreOrderChecker;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TableFilterHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.telnevex.printer.db.PrinterStore;
import com.qualenix.logger.Log;
import com.jaeger.library.StatusBarUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 餐台管理
 */
public class MainActivity extends ExActivity implements View.OnClickListener,
        TableFilterHandler.OnConfirmClickListener, TableGroupFragment.OnSelectedDishTableListener,
        TableFilter {

    /**
     * Looked up from the layout in onCreate; refreshed from resume, filter confirmation, clearing,
     * polling and pre-order changes, so those paths assume it was found.
     */
    private TableGroupFragment mTableGroupFragment;
    private Holder mHolder;
    /**
     * Holds the selected group, visit and status filters; the filter getters below fall back to
     * defaults when it is null.
     */
    private TableFilterHandler mTableFilterHandler;

    private MoreItemHandler mMoreItemHandler;
    private WmfTopBar mTopBar;
    private RefreshTableStatusThread mRefreshThread;
    private PreOrderChecker mPreOrderChecker;
    /**
     * Pre-order callbacks can arrive after the screen is gone, so the isActivity check drops them
     * instead of touching views.
     */
    private PreOrderChecker.OnPreOrderChangedListener mOnPreOrderChangedListener =
            () -> {
                if (isActivity()) {
                    onPreOrderChanged();
                }
            };


    /**
     * The callback fires with null as soon as startActivity returns, not once the new screen is
     * visible.
     */
    public static void into(ExActivity fromActivity, final UtilCallback<Void> callback) {
        Intent intent = new Intent();
        intent.setClass(fromActivity, MainActivity.class);
        fromActivity.startActivity(intent);
        callback.callback(null);
    }

    //当前操作中的餐台号
    private static String currentTableNo = "";

    /**
     * Static, so the value outlives this instance; it starts empty and is set to the table name
     * (getMc) when a bill or prebook screen is entered.
     */
    public static String getCurrentTableNo() {
        return currentTableNo;
    }

    public static void setCurrentTableNo(String tableNo) {
        currentTableNo = tableNo;
    }

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On the phone build the orientation is requested before super.onCreate, so the window is
        // created in the configured orientation.
        if(UtilPackage.isPhoneApp()) {
            // 手机版强制
            setRequestedOrientation(ParamSettingFragment.getScreenOrientation());
        }
        super.onCreate(savedInstanceState);

        // Print caches are cleared each time this screen is created, so ticket and printer data
        // are reloaded afterwards.
        LocalPrintTicketUtil.clearCache();
        PrinterStore.clearCache();

        setContentView(R.layout.iorder_main);
        // 设置状态栏
        int statusBarColor = getResources().getColor(R.color.white);
        StatusBarUtil.setColor(this, statusBarColor, 0);
        StatusBarUtil.setLightMode(this);
        // Must be set before initAndRefresh and onPreOrderChanged, which write to its views.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mTableFilterHandler = new TableFilterHandler(this);
        mTableFilterHandler.setOnFilterFinishListener(this);
        // The layout must host a TableGroupFragment under this id, or the cast fails.
        mTableGroupFragment = (TableGroupFragment) getSupportFragmentManager().findFragmentById(R.id.table_group_items);
        // 顶部条状态
        mTopBar = new WmfTopBar(getWindow().getDecorView(), "");
        // 搜索提示
        mTopBar.setSearchInputHint("支持编号、名称、名称拼音以及拼音首字母");
        mTopBar.setSearchInputTextSize(15);
        // 减掉左边的铺底部符号
        mTopBar.hideLeftBtn0();
        mTopBar.hideBottomSp();
        mTopBar.hideLeftBtn1();
        // 返回按钮
        mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20);
        mTopBar.showRightBtn1Icon(R.string.fa_search);
        // The title starts from the filter handler's initial filters; onConfirm later replaces it
        // with the chosen filter string.
        mTopBar.setTitle(mTableFilterHandler.getFirstFilters());

        mTopBar.showRightBtn0Icon(R.string.fa_navicon);
        mTopBar.hideCenterTextRightIcon();
        // All top-bar buttons share onClick, which dispatches on view id.
        mTopBar.setOnRightBtn0ClickListener(this);
        mTopBar.setOnRightBtn1ClickListener(this);
        mTopBar.setOnLeftBtn0ClickListener(this);
        mTopBar.setOnLeftBtn1ClickListener(this);
        mTopBar.setOnSearchDoneClickListener(this);
        // The listener hands over the search text.
        mTopBar.setSearchInputTextChangedListener((keyword) -> {
            onSearchKeywordChanged(keyword);
        });

        SoldOutDishListHandler.init();

        // 检查预点
        mPreOrderChecker = PreOrderChecker.getInstance(this);
        // The checker is started here and stopped in onDestroy.
        mPreOrderChecker.setOnPreOrderChangedListener(mOnPreOrderChangedListener);
        mPreOrderChecker.start();
        // Needs mTableFilterHandler, mTopBar, mTableGroupFragment and mHolder, all assigned above.
        initAndRefresh();

        if(UtilPackage.isIOrder()) {
            ParamSettingFragment.on_login_iorder(getExActivity());
        }

        initRefreshThread();
        DishListDataHandler.initInThread();

        // The login check comes after setup; without a login the app exits at once.
        Session session = SessionHandler.readSession();
        if (!session.isLogin()) {
            //没有登录则退出
            ExitAppUtil.exitAppImmediately(this);
        }

        DbIdentifierUtils.resetAllCache();

        NotifyNewCustomerCallHandler.init(getApplicationContext());

        // Paired with the unregister in onDestroy.
        registerReceiver(mqReceiver, ZeroMqHandler.FILTER);
    }

    public void onSearchKeywordChanged(String text) {
        mTableGroupFragment.searchByKeyword(text);
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    public void refreshTableGroup() {
        if (mTableGroupFragment != null) {
            mTableGroupFragment.refresh();
        }
    }

    /**
     * The fragment is refreshed first; the tip mark is then shown only while the checker reports
     * any pre-order.
     */
    public void onPreOrderChanged() {
        if (mTableGroupFragment != null) {
            mTableGroupFragment.refreshForPreOrder();
        }

        if (mHolder == null) {
            return;
        }
        if (mPreOrderChecker.hasPreOrder()) {
            mHolder.pre_order_tip_mark.setVisibility(View.VISIBLE);
        } else {
            mHolder.pre_order_tip_mark.setVisibility(View.GONE);
        }
    }

    /** 加载系统参数 */
    private void loadSystemParam() {
        // A null result is ignored, leaving the store name and the MQ channel as they were.
        SystemParamLoader.load(result -> {
            if(result != null) {
                // 设置状态栏显示的店名
                mHolder.main_status_bar_right_text.setText(String.format("%s", result.getHotelName()));
                // 初始化MQ频道
                ZeroMqHandler.init(result.MessagePublishServerAddress);
            }
        });
    }

    private void initAndRefresh() {
        initAndRefresh(true, false);
    }

    /**
     * The status bar reads user name then operator ID, e.g. "Admin" and "01" give "Admin(01)".
     * Runs on every resume, so it also builds a new MoreItemHandler and reruns the iOrder mode
     * check each time.
     */
    private void initAndRefresh(boolean alertMessage, boolean toastMessage) {
        Session session = SessionHandler.readSession();
        mHolder.main_status_bar_left_text.setText(String.format("%s(%s)",
                session.getUsrName(), session.getOperatorID()));
        // Stays null without a filter handler, and the fragment is then refreshed with no group.
        TableGroup selectedTableGroup = null;
        if (mTableFilterHandler != null) {
            selectedTableGroup = mTableFilterHandler.getSelected();
        }
        // 点击区域切换
        mTopBar.setOnCenterTextClickListener(this);
        mTopBar.showCenterTextRightIcon(R.string.fa_chevron_down, 16);//收起来
        // 选中餐台列表条目
        mTableGroupFragment.setOnSelectedDishTableListener(this);
        // 刷新餐台
        mTableGroupFragment.refresh(selectedTableGroup, alertMessage, toastMessage);

        loadSystemParam();

        mMoreItemHandler = new MoreItemHandler(this);

        // 检查并选择iOrder版本模式
        CheckAndSelectIOrderModelHandler.execute(this);
    }

    @Override
    public void onDishTableSelected(DishTable dishTable, final TableState tableState) {
        if (tableState == null) {
            alert("不正确的餐台状态");
            return;
        }
        if ("0".equals(tableState.getZt())) {
            alert("餐台已损坏");
            return;
        }

        if ("3".equals(tableState.getZt())) {
            if (PrebookInfoActivity.hasSchedule(dishTable.getBh())) {
                // 有预订安排时显示预订信息
                PrebookInfoActivity.into(getExActivity(), dishTable, new PrebookInfoActivity.IntoListener() {
                    @Override
                    public void onIntoSuccess() {
                        MainActivity.setCurrentTableNo(dishTable.getMc());
                    }

                    @Override
                    public void onIntoFailure() {
                        checkBillAndOpenTableOrIntoBill(dishTable);
                    }

                    @Override
                    public void onPrebookChanged() {

                    }
                });
            } else {
                checkBillAndOpenTableOrIntoBill(dishTable);
            }
        } else if ("1".equals(tableState.getZt())) {
            checkBillAndOpenTableOrIntoBill(dishTable);
        } else if ("4".equals(tableState.getZt())) {
            // The dialog index maps to these entries: 0 clears the table, 1 opens it.
            String[] items = new String[]{"清台", "开台"};
            AlertDialog.createBuilder(this).setTitle("请选择")
                    .setItems(items, (DialogInterface dialog, int which) -> {
                        if (which == 0) { //清台
                            onClearTableAction(dishTable);
                        } else if (which == 1) {//开台
                            checkBillAndOpenTableOrIntoBill(dishTable);
                        } else {
                            AlertUtil.alert(getExActivity(), "un support.");
                        }
                    }).setPositiveButton("取消", null).show();
        } else if ("2".equals(tableState.getZt())) {
            // Unlike state "3", a failure here does not fall back to opening the table; it alerts
            // and refreshes instead.
            PrebookInfoActivity.into(getExActivity(), dishTable, new PrebookInfoActivity.IntoListener() {
                @Override
                public void onIntoSuccess() {
                    MainActivity.setCurrentTableNo(dishTable.getMc());
                }

                @Override
                public void onIntoFailure() {
                    alert("数据不存在，请重试");
                    refreshTableState();
                }

                @Override
                public void onPrebookChanged() {

                }
            });
        } else {
            checkBillAndOpenTableOrIntoBill(dishTable);
        }
    }

    private void onClearTableAction(final DishTable dishTable) {
        // The request runs off the main thread; onPreExecute and onPostExecute run on it, so the
        // progress dialog and alerts are safe to touch there.
        new AsyncTask<Integer, Void, HttpResult<String>>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog("清台中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Integer... voids) {
                Session session = SessionHandler.readSession();
                return HttpAccess.clearTable(session, dishTable.getBh());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                MainActivity.this.closeProgressDialog();
                // Success needs both the HTTP layer and the parsed XML head; the table list is
                // refreshed only on full success with a group selected, while the result message
                // is alerted in every case.
                if (result.isSuccess()) {
                    XMLHead xmlHead = XMLHead.parse(result.getData());
                    if (xmlHead.isSuccess()) {
                        if (mTableFilterHandler != null && mTableFilterHandler.getSelected() != null) {
                            refreshTableState();
                        }
                    }
                    MainActivity.this.alert(xmlHead.ResultMsg);
                } else {
                    MainActivity.this.alert(result.getMsg());
                }
            }
        }.execute(0);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The default path also checks for pre-orders.
     */
    private void checkBillAndOpenTableOrIntoBill(final DishTable dishTable) {
        checkBillAndOpenTableOrIntoBill(dishTable, true);
    }

    /** 开台 */
    public void openTable(DishTable dishTable, boolean autoAddDish, UtilCallback<OpenBillInfo> callback) {
        // 设置会有点餐直接开台的模式
        if (ParamSettingFragment.quickDishIsAutoOpenTable() || dishTable.isDirectDishTable()) {
            // 空点
            OpenBillInfo result = OpenBillInfo.create(dishTable.getBh(), dishTable.getMc(),
                    "", null, null, null, "");
            result.generateMockBillNumber();
            // 直接去点菜界面
            SelectBillDishActivity.into(getExActivity(), result, false);
        } else {
            // 开台
            UtilOpenDishTable.open(getExActivity(), R.style.Theme_CPFF_Light_Dialog, dishTable.getMc() + "开台",
                    null, dishTable.getBh(), dishTable.getMc(), autoAddDish, callback);
        }
    }

    private void checkBillAndOpenTableOrIntoBill(final DishTable dishTable, final boolean checkPreOrder) {
        // Set to true only on the iOrder build by autoAddDishWhenOpenTable, then read when
        // BillInfoActivity is entered.
        final AtomicBoolean selectAutoAddDishes = new AtomicBoolean(false);
        final UtilCallback<OpenBillInfo> callback = new UtilCallback<OpenBillInfo>() {

            @Override
            public void callback(OpenBillInfo result) {
                if (isFinishing()) return;
                List<PreOrder> preOrderList = null;
                if (checkPreOrder) {
                    //查看是否有预点
                    preOrderList = mPreOrderChecker.getPreOrderList(dishTable.getBh());
                }
                if (preOrderList != null && !preOrderList.isEmpty()) {
                    // 有预点
                    onSelectPreOrder(preOrderList.get(0), result);
                    return;
                }
                if (result == null) {
                    //开点
                    openTable(dishTable, autoAddDishWhenOpenTable(selectAutoAddDishes), getOpenTableCallback());
                } else {
                    //开单
                    setCurrentTableNo(dishTable.getMc());
                    BillInfoActivity.into(getExActivity(), result, selectAutoAddDishes.get());
                }
            }

            // Returns this callback so openTable reports its result back into the same routing.
            private UtilCallback<OpenBillInfo> getOpenTableCallback() {
                return this;
            }
        };

        // An existing bill is converted to OpenBillInfo for the callback, and no bill becomes
        // null, which opens the table. newBill opens the table directly with the same callback.
        UtilCheckAndSelectBillInfo.execute(getExActivity(), null, dishTable.getBh(), dishTable.getMc(),
                new UtilCheckAndSelectBillInfo.Callback() {
                    @Override
                    public void onSelect(ExActivity fromActivity, Session session, String tableNO, String tableMc, BillInfo billInfo) {
                        if (isFinishing()) return;
                        if (billInfo == null) {
                            callback.callback(null);
                        } else {
                            callback.callback(BillInfo.toOpenBillInfo(dishTable.getBh(), dishTable.getMc(), billInfo));
                        }
                    }

                    @Override
                    public void newBill(ExActivity fromActivity, Session session, String tableNO, String tableMc) {
                        openTable(dishTable, autoAddDishWhenOpenTable(selectAutoAddDishes), callback);
                    }
                });
    }

    /**
     * iOrder build: returns false and sets the flag to true. Any other build: returns true and
     * leaves the flag false.
     */
    private boolean autoAddDishWhenOpenTable(AtomicBoolean selectAutoAddDishes) {
        boolean autoAddDish = true;
        if (UtilPackage.isIOrder()) {
            // iorder 特殊逻辑
            autoAddDish = false;
            selectAutoAddDishes.set(true);
        }
        return autoAddDish;
    }

    private void onSelectPreOrder(PreOrder preOrder, OpenBillInfo result) {
        // 预点单选中
        PreBookTicketHandler.onPreOrderSelected(getExActivity(), preOrder, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 with result -1 (Activity.RESULT_OK) carries the opened bill under
        // "open_bill_info" into the bill screen; any other code or result is ignored.
        switch (requestCode) {
            case 4:
                if (-1 == resultCode) {
                    OpenBillInfo openBillInfo = data.getParcelableExtra("open_bill_info");
                    // 转入下一界面
                    BillInfoActivity.into(getExActivity(), openBillInfo, false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each press toggles the filter popup and flips the chevron to match its state.
        if (v.getId() == R.id.center_text_btn) {
            // 标题中间区域的切换动作
            if (mTableFilterHandler.isShown()) {
                mTableFilterHandler.hide();
                mTopBar.showCenterTextRightIcon(R.string.fa_chevron_down, 16);//收起来
            } else {
                mTableFilterHandler.show(v);
                mTopBar.showCenterTextRightIcon(R.string.fa_chevron_up, 16);//展开来
            }
        } else if (v.getId() == R.id.top_bar_right_more_btn) {
            // Null only before the first initAndRefresh has run.
            if (mMoreItemHandler == null) return;
            // More 共通按钮
            final int orientation = getResources().getConfiguration().orientation;
            mMoreItemHandler.showRightMorePopupMenu(v, orientation);
        } else if (v.getId() == R.id.top_bar_left_more_btn) {
            ActivityAnimationSwitcherUtils.finish(this);
        } else if (v.getId() == R.id.top_bar_right_more_btn_1) {
            // 搜索
            mTopBar.showSearchBox();
        } else if (v.getId() == R.id.top_bar_et_search_done) {
            // The search done button clears the input, which the text listener passes on as an
            // empty keyword.
            mTopBar.setSearchInputText("");
        }
    }

    @Override
    public String getVisitFilter() {
        if (mTableFilterHandler != null) {
            return mTableFilterHandler.getSelectedVisit().getID();
        }
        return VisitCountEntity.all;
    }

    @Override
    public String statusFilter() {
        if (mTableFilterHandler != null) {

            return mTableFilterHandler.getSelectedStatus().getID();
        }
        return "-1";
    }

    /**
     * Without a selected group nothing is refreshed.
     */
    private void refreshTableState() {
        if (mTableFilterHandler != null && mTableFilterHandler.getSelected() != null) {
            mTableGroupFragment.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the thread and the checker keeps them from posting refreshes to a destroyed
        // screen.
        if (mRefreshThread != null) {
            mRefreshThread.stopRefresh();
        }
        if (mPreOrderChecker != null) {
            mPreOrderChecker.stop();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; any exception here is swallowed.
        try {
            unregisterReceiver(mqReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        if (mTableFilterHandler != null && mTableFilterHandler.isShown()) {
            mTableFilterHandler.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新加载基础信息
        initAndRefresh();
        checkAndSynDb(true, false);
    }

    private void checkAndSynDb(boolean isCheckOnResume, boolean silent) {
        Log.d("MainActivity", "checkAndSynDb isCheckOnResume:" + isCheckOnResume + " ,silent: " + silent);
        // When the sync completes, the sold-out list and screen data are reloaded without alerts
        // or toasts from the refresh, and one success toast is shown.
        DbIdentifierUtils.checkAndSynDb(this,isCheckOnResume, silent, new DbIdentifierUtils.OnDoneListener() {
            @Override
            public void onDone() {
                // 沽清状态
                SoldOutDishListHandler.init();
                // 重新加载基础信息
                initAndRefresh(false, false);
                AlertUtil.toast("数据同步成功。");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no filter popup shown, the back key finishes through the animated switcher here,
        // and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (mTableFilterHandler == null || !mTableFilterHandler.isShown())) {
            ActivityAnimationSwitcherUtils.finish(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Its fields back the two status bar labels and the pre-order tip mark.
     */
    public static class Holder implements ViewHolder {

        public TextView main_status_bar_left_text;
        public TextView main_status_bar_right_text;
        public View pre_order_tip_mark;
    }

    private void initRefreshThread() {
        mRefreshThread = new RefreshTableStatusThread();
        mRefreshThread.start();
    }

    public class RefreshTableStatusThread extends Thread {
        /**
         * Volatile because the main thread writes it while this worker thread reads it.
         */
        private volatile boolean stopFlag = false;
        private Handler handler;

        public RefreshTableStatusThread() {
            super();
            setName("RefreshTableStatusThread");
            setPriority(Thread.MIN_PRIORITY);
            setDaemon(true);
            // Handler() binds to the looper of the constructing thread; construction happens in
            // onCreate, so handleMessage runs on the main thread, where the fragment can be
            // touched.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mTableGroupFragment != null) {
                        mTableGroupFragment.refreshNotShowLoading();
                    }
                }
            };

        }

        public void stopRefresh() {
            stopFlag = true;
            interrupt();
        }

        @Override
        public void run() {
            // stopRefresh() sets the flag and interrupts the sleep, so the loop ends promptly
            // after onDestroy.
            while (!stopFlag) {
                try {
                    // 30 * 1000 = 30000 ms, so the first refresh comes 30 seconds after start, and
                    // an interrupt during the sleep ends the loop.
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException ignored) {
                    break;
                }

                // A tick is skipped when the screen is off, the activity is gone or there is no
                // network; the loop keeps running.
                if (isActivity() && isScreenOn()
                        && NetworkUtils.isAvailable(getExActivity())) {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        /**
         * Any failure reading the power state counts as screen off, which skips that refresh.
         */
        private boolean isScreenOn() {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                return pm.isScreenOn();
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public void onConfirm(TableGroup tableGroup, VisitCountEntity visitCountEntity, TableStatus tableStatus) {
        String title = mTableFilterHandler.getFilterString(tableGroup, visitCountEntity, tableStatus);
        mTopBar.setTitle(title);
        mTableGroupFragment.refresh(tableGroup, true);
    }

    /**
     * The current keyword is applied again after a status refresh, only while the search bar is
     * shown and the keyword is non-empty.
     */
    public void onRefreshTableStatusDone() {
        if (!mTopBar.isSearchBarShown()) {
            return;
        }
        String keyword = mTopBar.getSearchInputText();
        if(StringUtil.isEmpty(keyword)) return;
        // 非空搜索
        mTableGroupFragment.searchByKeyword(keyword);
    }
    //    MQ触发实时同步======================================================================
    private BroadcastReceiver mqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            // 按照事件名称的处理
            Map<String, Object> jo;
            try {
                jo = GsonUtil.toMap(message);
            } catch (RuntimeException e) {
                return;
            }
            if(jo == null) return;
            String eventName = (String)jo.get("EVENT_NAME");
            if("NOTIFY_DISH_INFO_CHANGED".equals(eventName)
                    || "NOTIFY_TABLE_INFO_CHANGED".equals(eventName)) {
                // 局部更新，刷新数据库
                checkAndSynDb(false, true);
            }
        }
    };
}
