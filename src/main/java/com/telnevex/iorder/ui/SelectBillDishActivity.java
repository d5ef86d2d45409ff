/*
 * Lets an operator pick dishes for one open bill: a category list on the left fills a dish list,
 * while NFC tag reads, table auto-add rules and the search bar also add dishes through
 * TakeDishManager. Changes reported by the dish adapter, search bar and package UI come back
 * through onBillListChanged, which refreshes the bottom bar, the category count badges and an
 * estimated gross-profit rate in the top bar. The send-first button posts pending dishes straight
 * to the server through sendOpenBillInfo. The main bottom button opens SendTakeDishListActivity,
 * or for reservations saves the picks as reserve dishes. Quick-service mock bills first open a
 * real table and move their pending dishes onto that bill before sending. The OpenBillInfo from
 * the launching intent is pushed onto SelectDishOpenBillInfoHolder in onCreate and removed again
 * in onDestroy.
 */
package com.telnevex.iorder.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.widget.AnimatedExpandableListView;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishCache;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.DishUnit;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.PayBillInfoDialog;
import com.telnevex.iorder.dialog.SendQuickDishMockBillDialog;
import com.telnevex.iorder.dto.CateDishGroupList;
import com.telnevex.iorder.dto.OperatorDataFilter;
import com.telnevex.iorder.event.DishImageSyncDoneEvent;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.adapter.BaseDishCategoryListAdapter;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.BackOnBillOffHandler;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.OperatorPermissionHandler;
import com.telnevex.iorder.ui.handler.PreOrderChecker;
import com.telnevex.iorder.ui.handler.ReserveHandler;
import com.telnevex.iorder.ui.handler.SearchDishHandler;
import com.telnevex.iorder.ui.handler.SelectBillDishBottomBarHandler;
import com.telnevex.iorder.ui.handler.SelectBillDishSearchBarHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TCUIHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.TypeToken;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.v3model.AutoAddDish;
import com.telnevex.iorder.v3model.AutoAddDishManager;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;
import com.jaeger.library.StatusBarUtil;
import com.dalranix.core.nfc.Bits;
import com.dalranix.core.nfc.BlockData;
import com.dalranix.core.nfc.NfcHandler;
import com.dalranix.core.nfc.OnReadNfcDataListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectBillDishActivity extends ExActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener, OnBillListChangeListener,
        OnReadNfcDataListener {
    private static final String TAG = "SelectBillDishActivity";

    private Holder mHolder;
    /**
     * Adapter for the expandable category list; it is built over mDishGroupList, so that list is
     * refilled in place and then notified rather than replaced.
     */
    DishCategoryListAdapter mDishCategoryListAdapter;
    /**
     * Adapter for the dish list of the selected category; it is built over mDishList, which
     * onDishGroupItemItemClicked clears and refills.
     */
    DishListAdapter mDishListAdapter;
    private WmfTopBar mWmfTopBar;
    private SelectBillDishBottomBarHandler mSelectBillDishBottomBarHandler;
    private SelectBillDishSearchBarHandler mSelectBillDishSearchBarHandler;
    /**
     * Category entries as built by CateDishGroupList.initCateDishGroupList; each entry holds a
     * parent name plus its child DishGroups.
     */
    private final List<CateDishGroupList> mDishGroupList = new ArrayList<>();
    private final List<Dish> mDishList = new ArrayList<>();

    /**
     * Shows the package (set menu) picker in place of the dish list when a package group is
     * selected, and reports changes back through onBillListChanged.
     */
    TCUIHandler mTCUIHandler;

    /**
     * Bill being edited; replaced once, by the quick-service flow, after a real table has been
     * opened for a mock bill.
     */
    OpenBillInfo mOpenBillInfo;
    /**
     * Category currently highlighted; kept so the adapter can be told both the old and the new
     * selection.
     */
    private DishGroup mSelectedDishGroupItem;
    private NfcHandler mNfcHandler;
    /**
     * Dishes already sent on this bill, fetched once from the server for the gross-profit
     * estimate; null means not loaded yet, and it is set back to null after a successful send to
     * force a refetch.
     */
    private List<BillDish> mCurrentBillDishes;

    /**
     * Shortcut that starts the screen without a result code, without reserve dishes, without
     * closing SendTakeDishListActivity and without forcing a promotion-price reload.
     */
    public static void into(ExActivity activity, OpenBillInfo openBillInfo, boolean selectAutoAddDish) {
        into(activity, 0, openBillInfo, selectAutoAddDish, false, null, false);
    }

    /**
     * The launch is deferred until promotion prices are ready: load fetches them when
     * loadPromotionPrice is true, otherwise check is used, and both hand control to the same
     * callback. A requestCode of 0 means a plain startActivity; any other value expects a result,
     * as onActivityResult does for code 2.
     */
    public static void into(ExActivity activity, int requestCode, OpenBillInfo openBillInfo,
                            boolean selectAutoAddDish,
                            Boolean finishOnInto, List<ReserveDish> reserveDishes,
                            boolean loadPromotionPrice) {
        UtilCallback<Boolean> callback = result -> {
            Intent intent = new Intent();
            intent.putExtra("open_bill_info", openBillInfo);
            intent.putExtra("selectAutoAddDish", selectAutoAddDish);
            // Reserve dishes travel as a JSON string and are read back in onCreate only when the
            // bill is a reservation.
            if (reserveDishes != null) {
                intent.putExtra("reserve_dishes", GsonUtil.toJson(reserveDishes));
            }
            intent.setClass(activity, SelectBillDishActivity.class);
            if (requestCode == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            ActivityAnimationSwitcherUtils.start(activity);

            // Closes SendTakeDishListActivity after a 3000 ms delay, once the new screen has had
            // time to come up.
            if (finishOnInto) {
                ExApplication.postDelayed(() -> ExitActivity.finishActivity(SendTakeDishListActivity.class), 3000);
            }
        };
        if (loadPromotionPrice) {
            CachePromotionPrice.load(openBillInfo, callback);
        } else {
            CachePromotionPrice.check(openBillInfo, callback);
        }
    }

    /**
     * Sends every pending TakeDishInfo row of the bill to the server. The callback always receives
     * the raw result string; only a result starting with "success:" triggers the local clean-up.
     * The row list is read before sending, so PreOrderChecker.markSuccess sees exactly the rows
     * that were sent even though UtilClearSelectBillDish has just removed them.
     */
    @SuppressWarnings("WeakerAccess")
    public static void sendOpenBillInfo(ExActivity activity,
                                        OpenBillInfo openBillInfo,
                                        Boolean isModifyPreOrder,
                                        final UtilCallback<String> callback
    ) {
        final String billNO = openBillInfo.getBillNO();
        String reqid = TakeDishManager.getReqId(billNO);
        final List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=?", openBillInfo.getBillNO());
        String peopleNumber = openBillInfo.getCustomerNum();
        String tableNO = openBillInfo.getTableNO();
        UtilSendDishList.execute(activity, reqid, list, tableNO,
                billNO, peopleNumber, isModifyPreOrder, result -> {
                    final String SUCCESS_PREFIX = "success:";
                    if (result.startsWith(SUCCESS_PREFIX)) {
                        // 下单完成，标记账单数据已变更
                        BillInfoActivity.mDataChanged = true;
                        //当下单成功
                        TableGroupFragment.mRefreshTableStatus = true;
                        // 清除当前账单菜品内容
                        UtilClearSelectBillDish.execute(activity, openBillInfo);
                        PreOrderChecker.markSuccess(activity, list);
                    }
                    callback.callback(result);
                }
        );
    }

    /**
     * Order matters here: the holder must be bound before the bars and adapters are built on its
     * views, and the bill must be known before anything keyed by its number is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_select_bill_dish);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mOpenBillInfo = getIntent().getParcelableExtra("open_bill_info");
        // Without a bill the screen has nothing to work on, so it closes before any handler is
        // created; later code that touches mOpenBillInfo assumes this check passed.
        if (mOpenBillInfo == null) {
            finish();
            return;
        }

        // Refreshes the promotion-price cache for this table before any dish prices are shown.
        CachePromotionPrice.reCache(mOpenBillInfo.tableNO);

        SelectDishOpenBillInfoHolder.push(mOpenBillInfo);

        String title;
        // The title depends on the bill kind: a reservation, a quick-service mock bill, or a
        // normal bill named by table name plus the value of getDTH.
        if (mOpenBillInfo.isReserve()) {
            // For reservations the dishes passed in by into are stored again as pending dishes
            // under the reservation number, so they show up as already picked.
            String reserveDishesJson = getIntent().getStringExtra("reserve_dishes");
            List<ReserveDish> reserveDishes = GsonUtil.fromJson(reserveDishesJson, TypeToken.getList(ReserveDish.class));
            ReserveHandler.reSaveReserveTakeDishes(mOpenBillInfo.getBillNO(), reserveDishes);
            title = "预订单点菜";
        } else if (mOpenBillInfo.isQuickDishMockBill()) {
            title = "快餐点菜界面";
        } else {
            title = mOpenBillInfo.getTableName() + mOpenBillInfo.getDTH() + " - 点菜界面";
        }
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), title);


        // Registers this bill number with BackOnBillOffHandler for the time the screen is open.
        BackOnBillOffHandler.add(mOpenBillInfo.getBillNO());

        mSelectBillDishSearchBarHandler = new SelectBillDishSearchBarHandler(mHolder.search_bar_container,
                mOpenBillInfo, false);
        mSelectBillDishBottomBarHandler = new SelectBillDishBottomBarHandler(mHolder.bottom_bar_container, mOpenBillInfo.getBillNO());
        mSelectBillDishBottomBarHandler.setButtonText("已选");
        mSelectBillDishBottomBarHandler.hideBcContainer();

        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20);
        mWmfTopBar.showRightBtn0Icon(R.string.fa_search);
        mWmfTopBar.setOnLeftBtn0ClickListener(this);
        mWmfTopBar.setOnRightBtn0ClickListener(this);

        mSelectBillDishBottomBarHandler.setOnSendDishListBtnClickListener(this);


        mSelectBillDishBottomBarHandler.setBillDjBtnText("已点");
        // The bill-detail button follows the quick-service auto-open setting; a reservation hides
        // it again further down.
        if (ParamSettingFragment.quickDishIsAutoOpenTable()) {
            mSelectBillDishBottomBarHandler.hideBillDjBtn();
        } else {
            mSelectBillDishBottomBarHandler.showBillDjBtn();
        }

        // Tables marked as direct-dish tables get no send-first button, and sendDishFirst returns
        // early for them as well.
        if (DishTable.isDirectDishTable(mOpenBillInfo.getTableNO())) {
            mSelectBillDishBottomBarHandler.hideSendFirstBtn();
        } else {
            mSelectBillDishBottomBarHandler.showSendFirstBtn();
        }

        mSelectBillDishBottomBarHandler.setSendFirstBtnClickListener(this);
        mSelectBillDishBottomBarHandler.setBillDjBtnClickListener(this);

        mDishCategoryListAdapter = new DishCategoryListAdapter(this,
                mHolder.dish_category_list, mDishGroupList);
        mHolder.dish_category_list.setAdapter(mDishCategoryListAdapter);
        mHolder.dish_category_list.setOnChildClickListener(this);
        // Returns true so the list's default expand behaviour is skipped and only one group stays
        // open. Opening a group collapses all others through collapseWithout. The animated expand
        // is used only when the clicked group lies above the one currently open; otherwise the
        // plain expandGroup is used, and the boolean passed to collapseWithout follows the same
        // choice.
        mHolder.dish_category_list.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)) {
                mHolder.dish_category_list.collapseGroupWithAnimation(groupPosition);
            } else {
                int currentExpandPosition = mDishCategoryListAdapter.getCurrentExpandPosition();
                if (currentExpandPosition > groupPosition) {
                    mHolder.dish_category_list.expandGroupWithAnimation(groupPosition);
                    mDishCategoryListAdapter.collapseWithout(groupPosition, false);
                } else {
                    mHolder.dish_category_list.expandGroup(groupPosition);
                    mDishCategoryListAdapter.collapseWithout(groupPosition, true);
                }
            }
            return true;
        });

        mDishListAdapter = new DishListAdapter(this, mHolder.dish_list, mDishList, mOpenBillInfo);
        mDishListAdapter.setOnItemClickListener(this);
        mDishListAdapter.setOnBillListChangeListener(this);
        mSelectBillDishSearchBarHandler.setOnBillListChangeListener(this);
        mHolder.dish_list.setAdapter(mDishListAdapter);

        // Loads categories in the background; when they arrive, the first suitable group is
        // expanded and its first child is selected, which in turn loads the dish list.
        loadDishCategoryList();

        mTCUIHandler = new TCUIHandler(this, mOpenBillInfo);
        mTCUIHandler.setOnBillListChangeListener(this);

        // The picture-edit permission comes back asynchronously, so the list is redrawn only if
        // dishes are already shown.
        OperatorPermissionHandler.hasPermission("XTSZ_Foods", aBoolean -> {
            mDishListAdapter.setHasEditPicPermission(aBoolean);
            if (mDishList.size() > 0) {
                mDishListAdapter.notifyDataSetChanged();
            }
        });

        // NFC reads target NfcV tags and start at block 1; results arrive in onReadBlockList.
        mNfcHandler = new NfcHandler(this);
        mNfcHandler.init(this, NfcV.class);
        mNfcHandler.setReadBlockPosition(1);

        boolean isReserve = mOpenBillInfo.isReserve();
        // Runs after the general bottom-bar setup, so for reservations it overrides it: the
        // bill-detail and send-first buttons are hidden, and the main button becomes the save
        // action handled by setReserveDishes.
        if (isReserve) {
            mSelectBillDishBottomBarHandler.hideBillDjBtn();
            mSelectBillDishBottomBarHandler.hideSendFirstBtn();
            mSelectBillDishBottomBarHandler.hideShoppingImage();
            mSelectBillDishBottomBarHandler.setButtonText("保存");
            if (ParamSettingFragment.isShowBcInputOnSend()) {
                mSelectBillDishBottomBarHandler.showBcContainer();
            } else {
                mSelectBillDishBottomBarHandler.hideBcContainer();
            }
        }

        // Auto-add dishes are inserted only once the dish data is ready, since selectAutoAddDish
        // looks dishes up through DishListDataHandler.
        if (getIntent().getBooleanExtra("selectAutoAddDish", false)) {
            DishListDataHandler.ready(v -> selectAutoAddDish());
        }

        // First call only starts the server fetch; the rate appears once the sent dishes have
        // arrived.
        countGrossProfitRateAndShow();
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDishImageSyncDoneEvent(DishImageSyncDoneEvent event) {
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in two passes. While mCurrentBillDishes is null it fetches the bill's sent dishes in
     * the background and calls itself again from onSuccess. After that it only uses that cached
     * list, which is cleared after a successful send so that it is fetched again.
     */
    private void countGrossProfitRateAndShow() {
        if (mCurrentBillDishes == null) {
            new HttpAsyncTask<Void, Void, List<BillDish>>() {

                @Override
                protected HttpResult<List<BillDish>> doInBackground() {
                    // Each failure returns an empty list instead of an error, so the bill's sent
                    // dishes simply count as none in the estimate.
                    HttpResult<String> billDishesResult = HttpAccess.getBillDishes(mOpenBillInfo.getBillNO());
                    if (!billDishesResult.isSuccess()) {
                        Log.d(TAG, "HttpAccess.getBillDishes fail1: " + billDishesResult.getMsg());
                        return new HttpResult<>(new ArrayList<>());
                    }

                    XMLHead head = XMLHead.parse(billDishesResult.getData());
                    if (!head.isSuccess()) {
                        Log.d(TAG, "HttpAccess.getBillDishes fail2: " + head.getResultMsg());
                        return new HttpResult<>(new ArrayList<>());
                    }
                    // The body of the XML reply is mapped row by row into BillDish objects.
                    final List<BillDish> list = XPathUtils.formatList(BillDish.class, head.getBodyNodeList());
                    return new HttpResult<>(list);
                }

                @Override
                protected void onSuccess(List<BillDish> result) {
                    mCurrentBillDishes = result;
                    // mCurrentBillDishes is now non-null, even when empty, so this second call
                    // goes straight to the calculation.
                    countGrossProfitRateAndShow();
                }
            }.execute();
            return;
        }

        // Pending dishes and already-sent dishes are summed together so the estimate covers the
        // whole bill.
        List<TakeDishInfo> list = TakeDishManager.getTakeDishInfoListAsc(mOpenBillInfo.getBillNO());
        List<DishListItem> items = new ArrayList<>();
        items.addAll(list);
        items.addAll(mCurrentBillDishes);

        BigDecimal sumTotalCostPrice = BigDecimal.ZERO;
        BigDecimal sumTotalActualPrice = BigDecimal.ZERO;
        for (DishListItem item : items) {
            // An item is left out if its dish is not cached, its unit is unknown, its cost price
            // is missing or not above zero, or neither unit nor dish has a price, or its count is
            // null. Items without a cost therefore lower neither sum.
            Dish dish = DishCache.get(item.getDishNO());
            if (dish == null) continue;

            DishUnit dishUnit = dish.getDishUnit(item.getUnitStr());
            if (dishUnit == null) continue;

            // The unit price is preferred and the dish price is used only when the unit has none.
            BigDecimal price = dishUnit.getPrice();
            if (price == null) {
                price = dish.getPrice();
            }
            BigDecimal selectedCount = item.getSelectedCount();
            BigDecimal costPrice = dishUnit.getCostPrice();
            if (costPrice == null || costPrice.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (price == null || selectedCount == null) continue;

            sumTotalCostPrice = sumTotalCostPrice.add(costPrice.multiply(selectedCount));
            sumTotalActualPrice = sumTotalActualPrice.add(price.multiply(selectedCount));
        }
        // 预估毛利率 = {1 - (成本价 / 实际价格) } * 100 %
        if (sumTotalCostPrice.compareTo(BigDecimal.ZERO) > 0 && sumTotalActualPrice.compareTo(BigDecimal.ZERO) != 0) {
            // The ratio is kept to 5 decimals with HALF_DOWN, and intValue then drops the
            // fraction. Example: cost 10 against price 30 gives 0.33333, 1 - 0.33333 = 0.66667,
            // times 100 = 66.667, shown as 66%.
            int grossProfitRate = BigDecimalDisplay._100.multiply(
                    BigDecimal.ONE.subtract(sumTotalCostPrice.divide(sumTotalActualPrice, 5, RoundingMode.HALF_DOWN))
            ).intValue();

            mWmfTopBar.setTitle2("预估毛利率: " + grossProfitRate + "%");
        } else {
            // With no costed items or a zero price total the second title line is cleared instead
            // of showing a rate.
            mWmfTopBar.setTitle2("");
        }
    }

    /**
     * Adds the dishes that the table's category (its LBH) is set to add automatically; it does
     * nothing if the table number is unknown. Dishes not found in the dish data are skipped.
     */
    private void selectAutoAddDish() {
        AutoAddDishManager autoAddDishManager = AutoAddDishManager.getInstance();
        DishTable dishTable = DishTable.findByBH(mOpenBillInfo.tableNO);
        if (dishTable == null) return;

        List<AutoAddDish> tableAutoAddDishes = autoAddDishManager.get(dishTable.LBH);
        for (AutoAddDish autoAddDish : tableAutoAddDishes) {
            Dish dish = DishListDataHandler.findDishByBH(autoAddDish.getDishNumber());
            if (dish == null) continue;

            TakeDishInfo info = TakeDishInfo.convertFromDish(dish, mOpenBillInfo.billNO, mOpenBillInfo.tableNO);
            // Per-person rules multiply by the bill's customer count, which must therefore parse
            // as a number; a quantity of 2 with 4 customers adds 8. Other rules add the quantity
            // as is.
            if (autoAddDish.isByPeopleNumber()) {
                String customerNum = mOpenBillInfo.getCustomerNum();
                info.setCount(new BigDecimal(autoAddDish.getQty()).multiply(new BigDecimal(customerNum)));
            } else {
                info.setCount(new BigDecimal(autoAddDish.getQty()));
            }
            TakeDishManager.addDish(info);
        }
        // Only the two adapters are redrawn here; onBillListChanged is not called, so the bottom
        // bar and rate refresh the next time it runs, for example in onResume.
        if (mDishCategoryListAdapter != null) {
            mDishCategoryListAdapter.notifyDataSetChanged();
        }
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent event) {
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcHandler != null) {
            mNfcHandler.onPause();
        }
    }

    /**
     * Intents delivered to the running screen are passed only to the NFC handler, which reads the
     * tag from them.
     */
    @SuppressWarnings("unused")
    @SuppressLint("MissingSuperCall")
    @Override
    public void onNewIntent(Intent intent) {
        if (mNfcHandler != null) {
            mNfcHandler.onNewIntent(intent);
        }
    }

    @Override
    public void onReadBlockList(List<BlockData> blocks) {
        if (blocks != null && blocks.size() > 0) {
            BlockData blockData = blocks.get(0);
            byte[] data = blockData.getData();
            byte[] shortData = new byte[2];
            shortData[0] = data[1];
            shortData[1] = data[0];
            String dishNo = String.valueOf(Bits.getShort(shortData, 0));
            if (StringUtil.isNotEmpty(dishNo)) {
                // The number is looked up as is first; if that fails, it is padded with leading
                // zeros to four digits and looked up again.
                Dish dish = SearchDishHandler.findByBh(dishNo, false);
                if (dish == null) {
                    dishNo = fillDishNoWith0(dishNo);
                    dish = SearchDishHandler.findByBh(dishNo, false);
                }
                if (dish != null) {
                    AlertUtil.toast(dish.getName());
                    if (mDishListAdapter != null) {
                        // A found dish is selected through the adapter just as if it had been
                        // picked in the list, and its name is shown as a toast.
                        mDishListAdapter.selectDish(true, false, false, dish);
                    }
                } else {
                    AlertUtil.toast("未找到菜品(" + dishNo + ")");
                }
            }
        }
    }

    /**
     * Pads to four characters: "7" becomes "0007", "42" becomes "0042" and "123" becomes "0123".
     * Four or more characters are returned unchanged, and an empty input gives null.
     */
    private String fillDishNoWith0(String dishNo) {
        if (StringUtil.isEmpty(dishNo)) return null;
        if (dishNo.length() > 3) return dishNo;
        if (dishNo.length() > 2) return "0" + dishNo;
        if (dishNo.length() > 1) return "00" + dishNo;
        return "000" + dishNo;
    }

    @Override
    public void onBillListChanged() {
        if (mSelectBillDishBottomBarHandler != null) {
            mSelectBillDishBottomBarHandler.checkToShow();
        }
        if (mDishCategoryListAdapter != null) {
            mDishCategoryListAdapter.notifyDataSetChanged();
        }
        countGrossProfitRateAndShow();
    }

    private void loadDishCategoryList() {
        new AsyncTask<Void, Void, List<DishGroup>>() {
            @Override
            protected List<DishGroup> doInBackground(Void... params) {
                return DishListDataHandler.getDishGroupList();
            }

            @Override
            protected void onPostExecute(List<DishGroup> dishGroups) {
                addDishGroupList(dishGroups);
            }
        }.execute();

    }

    /**
     * The list passed in is changed in place, because package groups are appended to it before
     * filtering by operator and grouping by the parent-category mode.
     */
    private void addDishGroupList(final List<DishGroup> dishGroups) {
        mDishGroupList.clear();
        String mode = ParamSettingFragment.iorder_show_parent_cate();
        boolean hasPackage = IOrderPackage.hasPackage();
        if (hasPackage) {
            dishGroups.addAll(IOrderPackage.getPackageGroups());
        }
        CateDishGroupList.initCateDishGroupList(mode, OperatorDataFilter.filterDishGroupList(dishGroups), mDishGroupList);
        mDishCategoryListAdapter.notifyDataSetChanged();
        if (mDishGroupList.size() > 0) {
            final int expandPosition;
            // Chooses which category to open first. With mode "none" it is always the first entry.
            // Otherwise, when packages exist and there is more than one entry, it is the second
            // entry. For example, with packages and 5 entries, index 1 is opened.
            if ("none".equals(mode)) {
                expandPosition = 0;
            } else {
                if (hasPackage && mDishGroupList.size() > 1) {
                    expandPosition = 1;
                } else {
                    expandPosition = 0;
                }
            }
            // Delayed by 100 ms so the list has laid out the new groups before one is expanded;
            // the first child of that group is then selected.
            ExApplication.postDelayed(() -> {
                mHolder.dish_category_list.expandGroupWithAnimation(expandPosition);
                onDishCategoryListItemClicked(expandPosition, 0);
            }, 100);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.dish_list) {
            DishListItem dishItem = mDishListAdapter.getItem(position);
            BigDecimal count = mDishListAdapter.getSelectDishCount(dishItem);
            // A click opens the detail dialog only for a dish not yet picked; a dish with a
            // non-zero count ignores the click here.
            if (count != null && count.compareTo(BigDecimal.ZERO) != 0) return;
            onDishListItemClicked(position);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (parent.getId() == R.id.dish_category_list) {
            onDishCategoryListItemClicked(groupPosition, childPosition);
            return true;
        }
        return false;
    }

    private void onDishListItemClicked(int position) {
        mDishListAdapter.showAddDishDetailDialog(position);
    }

    /**
     * Package groups swap the dish list for the package UI; other groups hide the package UI and
     * load their dishes. The adapter gets both the previous and the new selection so it can
     * restyle both rows.
     */
    private void onDishCategoryListItemClicked(int groupPosition, int position) {
        DishGroup dg = mDishCategoryListAdapter.getChild(groupPosition, position);
        DishGroup old = mSelectedDishGroupItem;
        mSelectedDishGroupItem = dg;

        mDishCategoryListAdapter.onDishGroupChanged(old, dg);

        if (IOrderPackage.isPackageGroup(dg.getBh())) {
            mTCUIHandler.show(dg);

            ViewUtils.setVisibility(mHolder.dish_list, View.GONE);
            mDishCategoryListAdapter.notifyDataSetChanged();
        } else {
            mTCUIHandler.hide();

            ViewUtils.setVisibility(mHolder.dish_list, View.VISIBLE);
            onDishGroupItemItemClicked(dg);
        }
    }

    /**
     * Loads all dishes of the group in the background, without placeholder dishes, then replaces
     * mDishList on the main thread and redraws both lists so the badges match.
     */
    private void onDishGroupItemItemClicked(DishGroup dg) {
        new AsyncTask<String, Void, List<Dish>>() {
            @Override
            protected List<Dish> doInBackground(String[] params) {
                List<Dish> dishs = DishListDataHandler.getDishList(params[0], Dish.GKOption.ALL);
                // 过滤占位菜品
                List<Dish> tmp = new ArrayList<>();
                for (Dish dish : dishs) {
                    if (!dish.isPlaceHolder()) tmp.add(dish);
                }
                return tmp;
            }

            @Override
            protected void onPostExecute(List<Dish> dishs) {
                synchronized (mDishList) {
                    mDishList.clear();
                    if (dishs != null) {
                        mDishList.addAll(dishs);
                    }

                    mDishListAdapter.notifyDataSetChanged();
                    mDishCategoryListAdapter.notifyDataSetChanged();
                }
            }
        }.execute(dg.getBh());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_bar_left_more_btn) {
            onTopBarLeftBtnClicked();
        } else if (v.getId() == R.id.top_bar_right_more_btn) {
            onTopBarRightBtnClicked();
        } else if (v.getId() == R.id.send_dish_list_btn) {
            onSendDishListBtnClicked();
        } else if (v.getId() == R.id.bill_dj_btn) {
            onBillDjBtnClicked();
        } else if (v.getId() == R.id.send_first_btn) {
            sendDishFirst();
        }
    }

    /**
     * Direct-dish tables never send from here. A quick-service mock bill has no real table yet, so
     * it goes through the table-opening flow, which calls back into this method afterwards.
     */
    final void sendDishFirst() {
        if (DishTable.isDirectDishTable(mOpenBillInfo.getTableNO())) {
            return;
        }

        if (mOpenBillInfo.isQuickDishMockBill()) {
            onQuickDishMockBillSureSendTakeDishList();
        } else {
            sendFirstDishList();
        }
    }

    public void sendFirstDishList() {
        final ExActivity activity = getExActivity();
        // The bill counts as a modified pre-order when a fresh MD5 from OpenBillInfo.createMD5 for
        // this bill number differs from the MD5 stored on mOpenBillInfo.
        String nowMd5 = OpenBillInfo.createMD5(mOpenBillInfo.getBillNO());
        @SuppressWarnings("BooleanMethodIsAlwaysInverted") Boolean isModifyPreOrder = !nowMd5.equals(mOpenBillInfo.getMd5Str());

        sendOpenBillInfo(getExActivity(), mOpenBillInfo, isModifyPreOrder, new UtilCallback<String>() {
            @Override
            public void callback(String result) {
                // The reply can arrive after the screen has closed, in which case nothing is
                // touched.
                if (isFinishing()) {
                    return;
                }
                final String SUCCESS_PREFIX = "success:";
                if (result.startsWith(SUCCESS_PREFIX)) {
                    mDishListAdapter.notifyDataSetChanged();
                    mDishCategoryListAdapter.notifyDataSetChanged();
                    mTCUIHandler.onNotifyDataChanged();
                    onSendTakeDishSuccess(result);
                    // Clearing the cache makes the following onBillListChanged fetch the sent
                    // dishes again, since they now include what was just sent.
                    mCurrentBillDishes = null;
                    onBillListChanged();
                } else {
                    activity.alert(result);
                }
            }

            private void onSendTakeDishSuccess(String result) {
                // Any message after the "success:" prefix is shown in the success toast.
                final String resultMsg = result.replace("success:", "");
                // With send-and-pay turned on, the bill is read back and a payment dialog opens
                // right away; a null bill shows nothing.
                if (ParamSettingFragment.quickDishSendAndPayBill()) {
                    BillInfo.query(getExActivity(), mOpenBillInfo.getBillNO(), billInfo -> {
                        if (billInfo == null) return;

                        // 快餐下单之后立即弹出支付对话框
                        new PayBillInfoDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                                .setBillInfo(billInfo)
                                .setCallbackListener(new PayBillInfoDialog.CallbackListener() {
                                    // After payment, the bill screen and this screen close, and
                                    // SendTakeDishListActivity follows one second later.
                                    @Override
                                    public void onPaySuccess(BillInfo bi) {
                                        // 快餐支付成功刷新下台位状态
                                        TableGroupFragment.mRefreshTableStatus = true;
                                        // 触发退出账单界面
                                        ExitActivity.finishActivity(BillInfoActivity.class);
                                        ExitActivity.finishActivity(SelectBillDishActivity.class);
                                        ActivityAnimationSwitcherUtils.finish(getExActivity());
                                        new Handler().postDelayed(() -> ExitActivity.finishActivity(SendTakeDishListActivity.class), 1000);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onError(String error) {
                                        AlertUtil.alert(getExActivity(), error, (dialog, which) -> {
                                            closeProgressDialog();
                                            TableGroupFragment.mRefreshTableStatus = true;
                                        });
                                    }
                                }).show();
                    });
                } else {
                    Toast.makeText(activity, "送单成功！\n" + resultMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Shows the pending total count and price, asks for the number of people, opens a real table
     * with that count, then moves the pending dishes from the mock bill to the new bill and sends
     * them.
     */
    private void onQuickDishMockBillSureSendTakeDishList() {
        if (mOpenBillInfo.isQuickDishMockBill()) {
            TakeDishManager.UtilCountAndTotalPrice.read(mOpenBillInfo.getBillNO(), new UtilCallback<HashMap<String, BigDecimal>>() {
                @Override
                public void callback(HashMap<String, BigDecimal> result) {
                    BigDecimal totalCount = result.get("dish_count");
                    BigDecimal totalPrice = result.get("total_price");
                    new SendQuickDishMockBillDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                            .setTotalCount(totalCount).setTotalPrice(totalPrice)
                            .setOnSureBtnClicked((dialogInterface, which) -> {
                                // The dialog is flagged through MakeNotCancelDialog before the
                                // people count is read, and reset with MakeCanCancelDialog only
                                // when a count was given or cancel is pressed.
                                DialogUtils.MakeNotCancelDialog(dialogInterface);
                                SendQuickDishMockBillDialog d = (SendQuickDishMockBillDialog) dialogInterface;
                                Integer peopleCount = d.getPeopleCount();
                                if (peopleCount != null) {
                                    DialogUtils.MakeCanCancelDialog(dialogInterface);
                                    onSureOpenTableAndSendDishList(peopleCount);
                                }
                            })
                            .setOnCancelBtnClicked((dialogInterface, which) -> DialogUtils.MakeCanCancelDialog(dialogInterface)).show();
                }

                private void onSureOpenTableAndSendDishList(Integer peopleNumber) {
                    Session session = SessionHandler.readSession();
                    UtilOpenDishTable.open(getExActivity(), session, mOpenBillInfo.getTableNO(),
                            mOpenBillInfo.getTableName(), mOpenBillInfo.getDTH(), null,
                            null, String.valueOf(peopleNumber),
                            true, new UtilCallback<OpenBillInfo>() {
                                @SuppressLint("StaticFieldLeak")
                                @Override
                                public void callback(final OpenBillInfo billInfo) {
                                    // Skips the transfer when the screen is already closing.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // 处理快餐的菜品问题
                                    new AsyncTask<Void, Void, Void>() {

                                        AbProgressDialog mProgressDialog;

                                        @Override
                                        protected void onPreExecute() {
                                            mProgressDialog = AbProgressDialog.show(getExActivity(), null, "处理中...");
                                        }

                                        // The transfer order matters: the new bill's selection is
                                        // cleared, the mock bill's rows are read and saved again
                                        // under the new bill, and only then is the mock bill's
                                        // data deleted. Deleting earlier would leave nothing to
                                        // copy.
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // 台位打开后，转移点菜的数据到新账单
                                            UtilClearSelectBillDish.execute(getExActivity(), billInfo.getBillNO());

                                            // 1. 重新保存菜品
                                            List<TakeDishInfo> list = TakeDishManager.getTakeDishInfoList(mOpenBillInfo.getBillNO());
                                            for (TakeDishInfo info : list) {
                                                // The id is reset to 0 and the bill number switched,
                                                // so each row is saved again for the new bill rather
                                                // than tied to the old one.
                                                info.id = 0;
                                                info.setBillNO(billInfo.getBillNO());
                                                // 清除原先的菜品ID并重新生成
                                                info.setExDishNO(null);
                                                // Called only for its effect of creating a new id
                                                // after the old one was cleared.
                                                info.getExDishNO();
                                                TakeDishManager.addDish(info);
                                            }

                                            // 删除原先的快餐临时账单的数据
                                            UtilClearSelectBillDish.execute(getExActivity(), mOpenBillInfo.getBillNO());
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            mProgressDialog.cancel();
                                            // The holder entry is swapped to the new bill before
                                            // sending again with it.
                                            SelectDishOpenBillInfoHolder.remove(mOpenBillInfo);
                                            mOpenBillInfo = billInfo;
                                            SelectDishOpenBillInfoHolder.push(mOpenBillInfo);
                                            sendDishFirst();
                                        }
                                    }.execute();

                                }
                            });
                }
            });
        }
    }

    private void onBillDjBtnClicked() {
        BillInfoActivity.into(this, mOpenBillInfo, false, "select_bill_dish", false);
    }

    /**
     * For reservations the main button saves the picks as reserve dishes; otherwise it opens the
     * send list screen.
     */
    private void onSendDishListBtnClicked() {
        if (mOpenBillInfo.isReserve()) {
            setReserveDishes();
        } else {
            SendTakeDishListActivity.into(getExActivity(), mOpenBillInfo);
        }
    }

    /**
     * Turns every pending row of the reservation into a ReserveDish, with the row's price passed
     * in both price slots, and sends them together with the extra amount, which is read only when
     * that input is shown. On success the record is saved, the caller gets RESULT_OK and the
     * screen closes.
     */
    @SuppressWarnings("unchecked")
    public void setReserveDishes() {
        BigDecimal bcAmount = null;
        if (ParamSettingFragment.isShowBcInputOnSend()) {
            bcAmount = mSelectBillDishBottomBarHandler.getBcAmount();
        }

        String reserveId = mOpenBillInfo.getBillNO();
        List<TakeDishInfo> list = DBInterface.readByWhere(TakeDishInfo.class, "billNO=?", reserveId);
        List<ReserveDish> dishes = new ArrayList<>();
        for (TakeDishInfo info : list) {
            ReserveDish dish = ReserveDish.create(info.name, info.dishNO,
                    info.PackagesID, info.PackAddIndex, info.price, info.price,
                    info.count, info.unitStr,
                    info.tmpDish, info.printFlag, info.cookWay);
            dishes.add(dish);
        }
        ReserveHandler.setReserveDishes(reserveId, bcAmount, this, dishes, success -> {
            if (success) {
                ReserveHandler.saveReserveRecord(reserveId, list);
                AlertUtil.toast("添加预订菜品成功");
                setResult(RESULT_OK);
                finishThisActivity();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 2 that comes back OK closes this screen as well.
        if (2 == requestCode && resultCode == RESULT_OK) {
            finishThisActivity();
        }
    }

    /**
     * For reservations the temporary reserve dishes are deleted before the animated finish;
     * onDestroy deletes them again when the screen is destroyed.
     */
    private void finishThisActivity() {
        if (mOpenBillInfo.isReserve) {
            ReserveHandler.deleteReserveDishes(mOpenBillInfo.getBillNO());
        }
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    @Override
    protected void onResume() {
        // The sold-out list is refreshed before the usual resume steps and before the lists are
        // redrawn, so redrawn rows reflect it.
        SoldOutDishListHandler.refreshSoldOutList();
        super.onResume();
        if (mNfcHandler != null) {
            mNfcHandler.onResume();
        }

        // Redraws everything on each return to the screen, since other screens may have changed
        // the pending dishes.
        notifyDataListChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelectDishOpenBillInfoHolder.remove(mOpenBillInfo);
        if (mOpenBillInfo != null && mOpenBillInfo.isReserve()) {
            ReserveHandler.deleteReserveDishes(mOpenBillInfo.getBillNO());
        }
    }

    @SuppressWarnings("unused")
    public void notifyDataListChanged() {
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
        if (mTCUIHandler != null) {
            mTCUIHandler.onNotifyDataChanged();
        }
        onBillListChanged();
    }

    /**
     * Back first closes an open search bar; only a second press leaves the screen, always through
     * finishThisActivity so reservation clean-up runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击了'返回'
            if (mSelectBillDishSearchBarHandler.isShow()) {
                mSelectBillDishSearchBarHandler.hide();
                return true;
            }
            finishThisActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onTopBarRightBtnClicked() {
        mSelectBillDishSearchBarHandler.show();
    }

    private void onTopBarLeftBtnClicked() {
        finishThisActivity();
    }


    @Override
    protected void onResumeFirst() {
        mSelectBillDishBottomBarHandler.checkToShow();
    }

    @SuppressWarnings("unused")
    public class DishCategoryListAdapter extends BaseDishCategoryListAdapter {

        public DishCategoryListAdapter(ExActivity context, AnimatedExpandableListView expandableListView, List<CateDishGroupList> groupLists) {
            super(context, expandableListView, groupLists);
        }

        /**
         * A child row shows the pending count for its group as a badge, shown only when the count
         * is above zero.
         */
        @Override
        protected void refreshChildView(DishCategoryEntityHolder holder, DishGroup data, boolean isChecked) {
            BigDecimal count = TakeDishManager.getGroupCount(mOpenBillInfo.getBillNO(), data.getBh());
            if (count.compareTo(BigDecimal.ZERO) > 0) {
                holder.count_tip.setVisibility(View.VISIBLE);
                holder.count_tip.setText(BigDecimalDisplay.toString(count));
            } else {
                holder.count_tip.setVisibility(View.GONE);
                holder.count_tip.setText("0");
            }
        }

        @Override
        protected void refreshGroupView(DishCategoryEntityParentHolder holder, CateDishGroupList entity, boolean isExpanded) {
            BigDecimal totalCount = BigDecimal.ZERO;
            List<DishGroup> groups = entity.getGroups();
            if (groups != null && groups.size() > 0) {
                for (DishGroup g : groups) {
                    BigDecimal count = TakeDishManager.getGroupCount(mOpenBillInfo.getBillNO(), g.getBh());
                    totalCount = totalCount.add(count);
                }
            }
            if (totalCount.compareTo(BigDecimal.ZERO) > 0) {
                holder.count_tip.setVisibility(View.VISIBLE);
                holder.count_tip.setText(String.valueOf(totalCount));
            } else {
                holder.count_tip.setVisibility(View.GONE);
                holder.count_tip.setText("0");
            }

            if (isExpanded) {
                holder.name.setText("\uf107" + entity.getName());
            } else {
                holder.name.setText("\uf105 " + entity.getName());
            }
        }

        @Override
        public int getChildViewLayoutId() {
            return R.layout.iorder_dish_group_list_item;
        }

        @Override
        protected int getGroupViewLayoutId() {
            return R.layout.iorder_dish_group_list_item_parent;
        }

        /**
         * Both text colours are the same, so a selected category is not marked by text colour.
         */
        @Override
        protected int getNormalTextColor() {
            return RUtils.getColor(R.color.gray4);
        }

        @Override
        protected int getSelectTextColor() {
            return RUtils.getColor(R.color.gray4);
        }
    }

    /**
     * View fields bound from the decor view by ViewHolderUtils.initViewHolder in onCreate.
     */
    public static class Holder implements ViewHolder {
        private View search_bar_container;
        private View dandian_btn;
        private View dandian_container;
        private View tc_container;
        private View tc_btn;
        private AnimatedExpandableListView dish_category_list;
        private ListView dish_list;
        private View bottom_bar_container;
    }
}
