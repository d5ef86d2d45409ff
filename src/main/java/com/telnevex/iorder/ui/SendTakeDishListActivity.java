/*
 * Shows the pending (selected but not yet sent) dishes of one bill and lets the user edit them,
 * change the table, set print flags, clear the list, and send it. `mTakeDishInfoList` is the list
 * the adapter reads. `loadTakeDishList` refills it in place from `DBInterface` rows whose `billNO`
 * matches and whose `count` is above zero. Sending always ends in `sendOpenBillInfo`, which calls
 * `UtilSendDishList.execute`. On a result starting with "success:", it sets static refresh flags
 * and clears the bill's stored selection before handing the result to the caller. A quick-dish
 * mock bill first looks for a bill on its table, or opens the table, and moves its dishes to that
 * bill's number before the send.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.dialog.PayBillInfoDialog;
import com.telnevex.iorder.dialog.SendQuickDishMockBillDialog;
import com.telnevex.iorder.dialog.TakeDishCookWayDialog;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.adapter.OnBillListChangeListener;
import com.telnevex.iorder.ui.adapter.OnSelectedDishChangeListener;
import com.telnevex.iorder.ui.dialog.SelectDishDialog;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.BackOnBillOffHandler;
import com.telnevex.iorder.ui.handler.PreBookTicketHandler;
import com.telnevex.iorder.ui.handler.PreOrderChecker;
import com.telnevex.iorder.ui.handler.SelectATableHandler;
import com.telnevex.iorder.ui.handler.SelectBillDishBottomBarHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single `onClick` serves the top bar buttons, the bottom bar buttons, the change-table row and
 * the request row, and tells them apart by view id.
 */
public class SendTakeDishListActivity extends ExActivity implements OnBillListChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, OnSelectedDishChangeListener {

    /**
     * The same list instance is handed to `DishListAdapter` and `SelectDishDialog`, so it is only
     * ever cleared and refilled in place, each time followed by `notifyDataSetChanged`.
     */
    final List<TakeDishInfo> mTakeDishInfoList = new ArrayList<>();

    private Holder mHolder;

    DishListAdapter mDishListAdapter;

    /**
     * Read from the launching intent in `onCreate`. The change-table and mock-bill flows later
     * overwrite its `billNO` (and `customerNum`), so every load, clear and send afterwards works
     * on the new bill number.
     */
    OpenBillInfo mOpenBillInfo;
    private WmfTopBar mWmfTopBar;

    private SelectBillDishBottomBarHandler mSelectBillDishBottomBarHandler;
    /**
     * Stays null until `onBiaocanAmount` confirms a value, which is stored rounded to two
     * decimals; `refreshBCUI` shows it only when it is non-null and non-zero.
     */
    private BigDecimal mBCAmount;
    /**
     * Read once in `onCreate`. It picks the send button label and decides whether a successful
     * send opens the payment dialog or goes to `BillInfoActivity`.
     */
    Boolean mQuickDishSendAndPayBill = false;


    /**
     * Convenience form: it sends empty `bcPrice` and `xsCount` and `isModifyPreOrder` false. Note
     * that `billRequest` comes before `billInfo` here, while the full overload takes them the
     * other way round.
     */
    public static void sendOpenBillInfo(final ExActivity activity,
                                        final String billRequest,
                                        final OpenBillInfo billInfo,
                                        final UtilCallback<String> callback) {
        sendOpenBillInfo(activity, billInfo, billRequest, "", "", false, callback);
    }

    /**
     * The request id and the dishes to send are both read from `TakeDishManager` by bill number,
     * so callers must have moved or stored the dishes under that number first. The caller's
     * callback runs on success and failure alike, after any success side effects.
     */
    public static void sendOpenBillInfo(final ExActivity activity,
                                        final OpenBillInfo billInfo,
                                        final String billRequest,
                                        final String bcPrice,
                                        final String xsCount,
                                        final Boolean isModifyPreOrder,
                                        final UtilCallback<String> callback) {
        String billNO = billInfo.getBillNO();
        final String reqid = TakeDishManager.getReqId(billNO);
        // This exact list object is the one later passed to `PreOrderChecker.markSuccess`, so the
        // records marked are the ones that were read for sending.
        final List<TakeDishInfo> list = TakeDishManager.getTakeDishInfoListAsc(billNO);
        final String peopleNumber = billInfo.getCustomerNum();
        final String tableNO = billInfo.getTableNO();
        UtilSendDishList.execute(activity, reqid, list, tableNO, billNO, peopleNumber, billRequest, bcPrice, xsCount,
                isModifyPreOrder, result -> {
                    // Success is judged only by this string prefix. Any other result, including
                    // error text, reaches the callback unchanged, and `onSendDishListBtnClicked`
                    // shows it as an alert.
                    String SUCCESS_PREFIX = "success:";
                    if (result.startsWith(SUCCESS_PREFIX)) {
                        // These static flags tell the bill screen and the table group to reload
                        // when they next check them.
                        BillInfoActivity.mDataChanged = true;
                        TableGroupFragment.mRefreshTableStatus = true;
                        UtilClearSelectBillDish.execute(activity, billInfo);
                        PreOrderChecker.markSuccess(activity, list);
                    }
                    callback.callback(result);
                });
    }

    /**
     * Launches for a result with request code 2. The bill info travels under the "open_bill_info"
     * extra that `onCreate` reads back, and a successful normal send sets `RESULT_OK` before
     * moving on.
     */
    public static void into(final ExActivity activity, final OpenBillInfo openBillInfo) {
        final Intent intent = new Intent();
        intent.setClass(activity, SendTakeDishListActivity.class);
        intent.putExtra("open_bill_info", openBillInfo);
        activity.startActivityForResult(intent, 2);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);//透明状态栏效果
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.iorder_send_take_dish_list);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        // Every later view access goes through `mHolder`, so it must be filled before the
        // listeners below are attached.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        mHolder.bill_request.setOnFocusChangeListener(this);
        mHolder.bill_request_ll.setOnClickListener(this);

        // `into` always puts this extra. Starting the activity without it would leave
        // `mOpenBillInfo` null and fail on the next line.
        mOpenBillInfo = (OpenBillInfo) getIntent().getParcelableExtra("open_bill_info");

        BackOnBillOffHandler.add(mOpenBillInfo.getBillNO());

        // This title is replaced by `refreshUI` once the table name has been stripped of line
        // breaks.
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), mOpenBillInfo.getTableName() + "已点未送菜品");
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20);

        mWmfTopBar.showRightBtn0Icon(R.string.fa_trash_o);

        mWmfTopBar.setOnLeftBtn0ClickListener(this);
        mWmfTopBar.setOnRightBtn0ClickListener(this);

        // The adapter reads the shared list and the bill. This activity receives its list-change,
        // selected-dish-change and item-click events.
        mDishListAdapter = new DishListAdapter(this, mHolder.bill_dish_list, mTakeDishInfoList, mOpenBillInfo);
        mDishListAdapter.setShowSubtotal(true);
        mDishListAdapter.setOnBillListChangeListener(this);
        mDishListAdapter.setOnSelectedDishChangeListener(this);
        mDishListAdapter.setOnItemClickListener(this);

        // The bottom bar is bound to the bill number current at creation;
        // `onModifyTableBtnClicked` pushes the new number to it with `setBillNo` after a table
        // change.
        mSelectBillDishBottomBarHandler = new SelectBillDishBottomBarHandler(mHolder.bottom_bar_container, mOpenBillInfo.getBillNO());
        mQuickDishSendAndPayBill = ParamSettingFragment.quickDishSendAndPayBill();

        if (mQuickDishSendAndPayBill) {
            mSelectBillDishBottomBarHandler.setButtonText("送单结账");
        } else {
            mSelectBillDishBottomBarHandler.setButtonText("送单");
        }

        mHolder.bill_dish_list.setAdapter(mDishListAdapter);
        mSelectBillDishBottomBarHandler.setOnSendDishListBtnClickListener(this);


        mSelectBillDishBottomBarHandler.showBillDjBtn();
        mSelectBillDishBottomBarHandler.setBillDjBtnText("更多");


        mSelectBillDishBottomBarHandler.setBillDjBtnClickListener(this);

        // A mock bill's number is not shown; the row appears only for ordinary bills and displays
        // `billNO`.
        if (mOpenBillInfo.isQuickDishMockBill()) {
            ViewUtils.setVisibility(mHolder.bill_no_container, View.GONE);
        } else {
            ViewUtils.setVisibility(mHolder.bill_no_container, View.VISIBLE);
            mHolder.bill_no_text.setText(mOpenBillInfo.getBillNO());
        }


        mHolder.ll_modify_table.setOnClickListener(this);


        // The input rows are laid out first, then `refreshUI` starts the first asynchronous load
        // of the dish list.
        checkAndShowParamSetting();
        refreshUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes sold-out data each time the screen returns. When that data changes,
        // `onSoldOutChangedEvent` only redraws the rows.
        SoldOutDishListHandler.refreshSoldOutList();
    }

    public void refreshUI() {
        // Table names may contain line breaks. They are removed so the label and the title stay on
        // one line, and the title is rebuilt here because a table change alters the name.
        String tableName = mOpenBillInfo.getTableName().replace("\n", "");
        mHolder.table_name_text.setText(tableName);
        mWmfTopBar.setTitle(tableName + "已点未送菜品");
        loadTakeDishList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(OnSoldOutChangedEvent event) {
        // Guards against an event arriving before `onCreate` has assigned the adapter.
        if (mDishListAdapter != null) {
            mDishListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only visibility is switched here. `onSendDishListBtnClicked` reads the `bill_bc` and
     * `bill_xs` text whether or not these containers are shown.
     */
    private void checkAndShowParamSetting() {
        if (ParamSettingFragment.isShowBcInputOnSend()) {
            mHolder.bill_bc_container.setVisibility(View.VISIBLE);
        } else {
            mHolder.bill_bc_container.setVisibility(View.GONE);
        }

        if (ParamSettingFragment.isShowXsInputOnSend()) {
            mHolder.bill_xs_container.setVisibility(View.VISIBLE);
        } else {
            mHolder.bill_xs_container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBillListChanged() {
        mSelectBillDishBottomBarHandler.checkToShow();
        refreshBillPrintFlagForBottomBar();
    }

    /**
     * A changed selection is handled by a full reload from the database rather than by patching
     * the in-memory list.
     */
    @Override
    public void onSelectedDishChanged() {
        loadTakeDishList();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position is checked against the adapter count before reading. The item is cast to
        // `TakeDishInfo` because the adapter was built over the `TakeDishInfo` list, and the
        // handler's callback reloads the list after an edit.
        if (mDishListAdapter.getCount() > position) {
            final DishListItem item = mDishListAdapter.getItem(position);
            DishSelectedHandler.update(getExActivity(), mOpenBillInfo, (TakeDishInfo) item, info -> loadTakeDishList());
        } else {
            AlertUtil.alert(getExActivity(), "数据错误");
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Registered only on `bill_request`; it moves the cursor to the end of the existing text
        // when the field gains focus.
        if (hasFocus) {
            EditText text = (EditText) v;
            text.setSelection(text.getText().length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the bill number held at destroy time, which after a table change or a mock-bill
        // send is no longer the one the activity opened with.
        clearPreOrderNoSendTakeDishInfoList();
    }

    private void clearPreOrderNoSendTakeDishInfoList() {
        TakeDishManager.clearPreOrderNoSendTakeDishInfoList(mOpenBillInfo.getBillNO());
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.top_bar_left_more_btn) {
            onTopBarLeftBtnClicked();
        } else if (v.getId() == R.id.top_bar_right_more_btn) {
            onTopBarRightBtnClicked();
        } else if (v.getId() == R.id.send_dish_list_btn) {
            onSendBtnClick();
        } else if (v.getId() == R.id.bill_dj_btn) {
            onMoreItemBtnClicked();
        } else if (v.getId() == R.id.ll_modify_table) {
            onModifyTableBtnClicked();
        } else if (v.getId() == R.id.bill_request_ll) {
            // The chosen cook way replaces the whole request text wrapped in a `TakeDishRemark`,
            // and the cursor is placed at the length of the raw cook-way string.
            new TakeDishCookWayDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                    .setSelectCustomerReq(true)
                    .setOnConfirmClickListener((dialog, dishNO, cookWay) -> {
                        mHolder.bill_request.setText(new TakeDishRemark(getExActivity(), cookWay));
                        mHolder.bill_request.setSelection(cookWay.length());
                        dialog.cancel();
                    }).show();
        }
    }

    private void onSendBtnClick() {
        // The order of checks matters. A direct-dish table wins even for a mock bill: it stores
        // the request text on the bill as ZDYQ and hands off to the pre-order table selection
        // instead of sending here.
        if (DishTable.isDirectDishTable(mOpenBillInfo.getTableNO())) {
            String billRequest = mHolder.bill_request.getText().toString();
            mOpenBillInfo.setZDYQ(billRequest);
            PreBookTicketHandler.selectATableForPreOrder(this, mOpenBillInfo, null, false);
        } else if (mOpenBillInfo.isQuickDishMockBill()) {
            onQuickDishMockBillSureSendTakeDishList();
        } else {
            onSendDishListBtnClicked(mOpenBillInfo);
        }
    }

    /**
     * 模拟账单确认送菜品：
     * 1. 统计菜品数量和总价，输入就餐人数
     * 2. 桌台未开台则先开台，已开台则转移菜品到该桌台的账单
     * 3. 调用送菜品流程
     */
    private void onQuickDishMockBillSureSendTakeDishList() {
        // Guard so this flow runs only for a mock bill, whose dishes must first be moved to a real
        // bill.
        if (!mOpenBillInfo.isQuickDishMockBill()) return;

        TakeDishManager.UtilCountAndTotalPrice.read(mOpenBillInfo.getBillNO(), new UtilCallback<HashMap<String, BigDecimal>>() {
            @Override
            public void callback(HashMap<String, BigDecimal> result) {
                // The dialog gets whatever `HashMap.get` returns for these keys, which is null if
                // the reader did not fill them.
                final BigDecimal totalCount = result.get("dish_count");
                final BigDecimal totalPrice = result.get("total_price");
                new SendQuickDishMockBillDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                        .setTotalCount(totalCount)
                        .setTotalPrice(totalPrice)
                        .setOnSureBtnClicked(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface d, final int which) {
                                // The dialog is made non-cancelable before validation. If
                                // `getPeopleCount` returns null, it stays open and non-cancelable
                                // until the cancel button restores cancelability.
                                DialogUtils.MakeNotCancelDialog(d);

                                final SendQuickDishMockBillDialog dialog = (SendQuickDishMockBillDialog) d;

                                final Integer peopleCount = dialog.getPeopleCount();
                                if (peopleCount != null) {
                                    DialogUtils.MakeCanCancelDialog(d);
                                    onSureOpenTableAndSendDishList(peopleCount);
                                }
                            }
                        })
                        .setOnCancelBtnClicked(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                DialogUtils.MakeCanCancelDialog(dialog);
                            }
                        })
                        .show();
            }

            /**
             * 点击确认后，先查询桌台是否已有账单：
             * 1. 没有账单则开台后送菜品
             * 2. 已有账单则转移菜品到该账单，再发起送菜品
             * @param peopleNumber 就餐人数
             */
            final void onSureOpenTableAndSendDishList(final Integer peopleNumber) {
                String tableNo = mOpenBillInfo.getTableNO();
                // A lookup result that arrives after the activity began finishing is dropped. A
                // null bill means the table has no bill, so it is opened with the entered people
                // count.
                checkBillInfo(tableNo, bill -> {
                    if (isFinishing()) return ;
                    if (bill == null) {
                        openTableAndSendDishList(peopleNumber);
                    } else {
                        // Captured before `billNO` is overwritten, because the move needs the mock
                        // number as its source.
                        String oldBillNumber = mOpenBillInfo.getBillNO();

                        // 桌台非空闲，转移菜品到新桌台
                        TakeDishManager.moveTakeDishListToNewBill(oldBillNumber, bill.BH);
                        mOpenBillInfo.billNO = bill.BH;
                        // In this branch the entered people count is not used; the bill info sent
                        // carries a customer count of "1" and the existing bill's number.
                        mOpenBillInfo.customerNum = "1";
                        onSendDishListBtnClicked(mOpenBillInfo);
                    }
                });
            }
        });
    }

    /**
     * Opens the table through `UtilOpenDishTable` with the people count as a string. The returned
     * `billInfo`, not `mOpenBillInfo`, then carries the new bill number through the background
     * move and into the send.
     */
    final void openTableAndSendDishList(final Integer peopleNumber) {
        Session session = SessionHandler.readSession();
        UtilOpenDishTable.open(getExActivity(),
                session,
                mOpenBillInfo.getTableNO(),
                mOpenBillInfo.getTableName(),
                mOpenBillInfo.getDTH(),
                null,
                null,
                String.valueOf(peopleNumber),
                true,
                billInfo -> {
                    if (isFinishing()) return;
                    new AsyncTask<Void, Void, Void>() {
                        AbProgressDialog mProgressDialog;

                        @Override
                        protected void onPreExecute() {
                            mProgressDialog = AbProgressDialog.show(getExActivity(), null, "处理中...");
                        }

                        @Override
                        protected Void doInBackground(final Void... params) {
                            // The new bill's stored selection is cleared before the move, so
                            // afterwards only the moved dishes sit under that bill number.
                            UtilClearSelectBillDish.execute(getExActivity(), billInfo.getBillNO());

                            // 转移菜品到新开的账单
                            TakeDishManager.moveTakeDishListToNewBill(mOpenBillInfo.getBillNO(), billInfo.getBillNO());
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            mProgressDialog.cancel();
                            // Runs on the UI thread after the move has finished, so the send reads
                            // the moved dishes under the new bill number.
                            onSendDishListBtnClicked(billInfo);
                        }
                    }.execute();
                });
    }

    /**
     * 转台流程：
     * 1. 选择新桌台
     * 2. 查询新桌台是否已有账单
     * 3. 有账单则使用该账单号，没有则生成模拟账单号
     * 4. 将菜品转移到新账单
     */
    private void onModifyTableBtnClicked() {
        // The current dishes are read before `changeTable` alters the bill. After the new table's
        // bill is resolved, each dish is re-added under the new number and the old number's
        // selection is cleared.
        SelectATableHandler.selectAvailable(getExActivity(), table -> {
            // 读取当前账单的菜品
            List<TakeDishInfo> dishInfoList = TakeDishManager.getTakeDishInfoListAsc(mOpenBillInfo.billNO);
            // 修改桌台
            mOpenBillInfo.changeTable(table);

            // 查找新桌台是否已有账单，有则使用该账单，没有则生成模拟账单号
            final String oldBillNumber = mOpenBillInfo.billNO;
            checkBillInfo(table.getBh(), billInfo -> {
                if (billInfo == null) {
                    mOpenBillInfo.generateMockBillNumber();
                } else {
                    mOpenBillInfo.billNO = billInfo.BH;
                }

                if (mSelectBillDishBottomBarHandler != null) {
                    mSelectBillDishBottomBarHandler.setBillNo(mOpenBillInfo.getBillNO());
                }

                for (final TakeDishInfo info : dishInfoList) {
                    // Each copy gets the new bill number, and its id and ex-dish number are
                    // nulled, so `addDish` stores it as a fresh record rather than rewriting the
                    // old one.
                    info.setBillNO(mOpenBillInfo.getBillNO());
                    info.nullId();
                    info.setExDishNO(null);
                    TakeDishManager.addDish(info);
                }
                UtilClearSelectBillDish.execute(getExActivity(), oldBillNumber);

                // Reloads from the database under the new bill number and puts the new table name
                // in the label and title.
                refreshUI();
            });
        });
    }

    /**
     * 读取 billInfo, 没有则空返回
     */
    final void checkBillInfo(String tableNo, final UtilCallback<BillInfo> callback) {
        // Only the first bill returned for the table is used. A null or empty result is reported
        // as null, which callers read as "table has no bill".
        Session session = SessionHandler.readSession();

        UtilCheckBillInfo.check(this, session, tableNo, new UtilCallback<List<BillInfo>>() {
            @Override
            public void callback(final List<BillInfo> list) {
                if (list == null || list.isEmpty()) {
                    callback.callback(null);
                } else {
                    callback.callback(list.get(0));
                }
            }
        });
    }

    private void onMoreItemBtnClicked() {
        // The tapped position becomes the print flag: position 0, 1 or 2 writes "0", "1" or "2".
        // Reordering this list therefore changes the flag written, not just the display.
        final List<AlertUtil.GirdItem> actionList = new ArrayList<>();
        actionList.add(new AlertUtil.GirdItem("0", "设置成正常", "").setTag("起菜"));
        actionList.add(new AlertUtil.GirdItem("1", "设置成等叫", "").setTag("等叫"));
        actionList.add(new AlertUtil.GirdItem("2", "厨房不打印", "").setTag("不打印"));

        AlertUtil.selectItemGird(this, "整单操作", actionList, 2, true, (dialog, which) -> {
            DialogUtils.cancel(dialog);

            final String flag = String.valueOf(which);

            // Runs after the grid dialog is already cancelled; if the check reports a last-send
            // sign, nothing else happens.
            if (TakeDishManager.checkAndAlertLastSendSign(mOpenBillInfo.getBillNO())) return;

            final AlertUtil.GirdItem item = actionList.get(which);
            // The picker starts from the shared list, and the tag fills the select-all button
            // label. The items it returns are cast back to `TakeDishInfo` before the flag is
            // written.
            SelectDishDialog.newBuilder(this)
                    .setSelectDishes(mTakeDishInfoList)
                    .setTitle(item.getText().replace("\n", ""))
                    .setSelectAllDishBtnText("整单" + item.getTag())
                    .setSelectedCallback((isAllOperation, items) -> {
                        List<TakeDishInfo> dishList = new ArrayList<>();
                        for (DishListItem item1 : items) {
                            dishList.add((TakeDishInfo) item1);
                        }
                        printFlagForDishList(dishList, flag);
                    }).build()
                    .show();
        });
    }

    /**
     * The flag is set on each object in the background, but each save is posted to the UI thread.
     * `onPostExecute` then closes the progress dialog, redraws the rows and refreshes the bottom
     * bar.
     */
    private void printFlagForDishList(final List<TakeDishInfo> dishList, final String printFlag) {
        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("处理中...");
            }

            @Override
            protected Boolean doInBackground(final Boolean... params) {
                for (final TakeDishInfo takeDishInfo : dishList) {
                    takeDishInfo.setPrintFlag(printFlag);

                    runOnUiThread(() -> TakeDishManager.saveDish(takeDishInfo));
                }

                return true;
            }

            @Override
            protected void onPostExecute(final Boolean aBoolean) {
                closeProgressDialog();
                mDishListAdapter.notifyDataSetChanged();
                onBillListChanged();
            }
        }.execute();
    }

    /**
     * The value is parsed and rounded half-up to two decimals, e.g. "12.345" becomes 12.35. A
     * parse failure shows a toast and returns with the dialog still open and non-cancelable;
     * success cancels it and updates the amount row.
     */
    private void onBiaocanAmount() {
        new Key9Dialog.Builder(getExActivity())
                .setTitle("请输入标餐金额")
                .setConfirmListener(new Key9Dialog.ConfirmBtnClickListener() {
                    @Override
                    public void onConfirm(final DialogInterface dialog, final String value, final String textHint) {
                        DialogUtils.MakeNotCancelDialog(dialog);

                        try {
                            mBCAmount = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } catch (Exception e) {
                            AlertUtil.toast("输入错误");
                            return;
                        }

                        DialogUtils.Cancel(dialog);

                        refreshBCUI();
                    }
                })
                .setCancelListener(new Key9Dialog.CancelBtnClickListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void refreshBCUI() {
        // `compareTo` is used rather than `equals`, so a zero such as "0.00" with scale two still
        // hides the row.
        if (mBCAmount != null && mBCAmount.compareTo(BigDecimal.ZERO) != 0) {
            mHolder.ll_bc.setVisibility(View.VISIBLE);
            mHolder.tv_bc_amount.setText("标餐金额：" + BigDecimalDisplay.toRMB(mBCAmount));
        } else {
            mHolder.ll_bc.setVisibility(View.GONE);
        }
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        // Dialogs raised from this screen use the V1 theme.
        return AlertDialog.ThemeVer.V1;
    }

    private void onTopBarRightBtnClicked() {
        // After confirmation, `onPreExecute` empties the visible list on the UI thread straight
        // away. The stored selection for the current bill number is then cleared in the
        // background.
        alert("清空前确认？", (dialog, which) -> {
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(final Integer... params) {
                    UtilClearSelectBillDish.execute(getExActivity(), mOpenBillInfo.getBillNO());
                    return null;
                }

                @Override
                protected void onPreExecute() {

                    mTakeDishInfoList.clear();
                    mDishListAdapter.notifyDataSetChanged();
                    onBillListChanged();
                }
            }.execute(0);

        }, true);
    }

    final void onSendDishListBtnClicked(final OpenBillInfo billInfo) {
        // The request, standard-meal and count fields are read as text even when empty or hidden,
        // and passed through unparsed.
        String billRequest = mHolder.bill_request.getText().toString();
        String bcPrice = mHolder.bill_bc.getText().toString();
        String xsCount = mHolder.bill_xs.getText().toString();

        final ExActivity activity = getExActivity();

        String nowMd5 = OpenBillInfo.createMD5(billInfo.getBillNO());
        // True whenever the digest of the bill's current number differs from the stored `md5Str`,
        // for example after `billNO` was reassigned but `md5Str` was not updated.
        Boolean isModifyPreOrder = !nowMd5.equals(billInfo.getMd5Str());

        sendOpenBillInfo(getExActivity(), billInfo, billRequest, bcPrice, xsCount, isModifyPreOrder, new UtilCallback<String>() {
            @Override
            public void callback(final String result) {
                // A result arriving after the activity began finishing is ignored. On success the
                // shared list is emptied before the success path runs.
                if (isFinishing()) return;
                String SUCCESS_PREFIX = "success:";
                if (result.startsWith(SUCCESS_PREFIX)) {
                    // 清除已选列表
                    mTakeDishInfoList.clear();
                    mDishListAdapter.notifyDataSetChanged();
                    onSendTakeDishSuccess(result);
                } else {
                    activity.alert(result);
                }
            }

            private void onSendTakeDishSuccess(String result) {
                // The prefix is stripped so only the server message is shown in the toast.
                String resultMsg = result.replace("success:", "");
                if (mQuickDishSendAndPayBill) {
                    // In send-and-pay mode the bill is re-queried, and nothing further happens if
                    // the query yields null.
                    BillInfo.query(getExActivity(), billInfo.getBillNO(), queriedBill -> {
                        if (queriedBill == null) return;
                        new PayBillInfoDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                                .setBillInfo(queriedBill)
                                .setCallbackListener(new PayBillInfoDialog.CallbackListener() {
                                    @Override
                                    public void onPaySuccess(final BillInfo info) {
                                        TableGroupFragment.mRefreshTableStatus = true;
                                        // Closes the bill and selection screens, animates this one
                                        // out, then after one second finishes any remaining
                                        // instance of this class.
                                        ExitActivity.finishActivity(BillInfoActivity.class);
                                        ExitActivity.finishActivity(SelectBillDishActivity.class);
                                        ActivityAnimationSwitcherUtils.finish(getExActivity());

                                        new Handler().postDelayed(() -> ExitActivity.finishActivity(SendTakeDishListActivity.class), 1000);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onError(final String error) {
                                        AlertUtil.alert(getExActivity(), error, (dialog, which) -> {
                                            // The progress dialog is closed and the table refresh
                                            // flag set only when the error alert is acknowledged.
                                            closeProgressDialog();
                                            TableGroupFragment.mRefreshTableStatus = true;
                                        });
                                    }
                                })
                                .show();
                    });
                    return;
                }

                Toast.makeText(activity, "点菜成功！\n" + resultMsg, Toast.LENGTH_LONG).show();
                activity.setResult(RESULT_OK);
                // In the normal path this activity is not finished here; it sets `RESULT_OK` and
                // opens `BillInfoActivity` with the sent bill.
                BillInfoActivity.into(activity, billInfo, false, "send_take_dish_list", true);
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is consumed so the screen always leaves with the same animated finish as
        // the top-left button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityAnimationSwitcherUtils.finish(getExActivity());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onTopBarLeftBtnClicked() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void loadTakeDishList() {
        new AsyncTask<Integer, Void, List<TakeDishInfo>>() {
            @Override
            protected List<TakeDishInfo> doInBackground(final Integer... params) {
                // The current bill number is read when the background work runs. Only rows with a
                // positive count are returned, so zero-count records never appear in the list.
                return DBInterface.readByWhere(TakeDishInfo.class, "billNO=? and count>0", mOpenBillInfo.getBillNO());
            }

            @Override
            protected void onPostExecute(final List<TakeDishInfo> list) {

                // The shared list is replaced in place under its own lock. A null result leaves it
                // empty, and the adapter is notified inside the same block.
                synchronized (mTakeDishInfoList) {
                    mTakeDishInfoList.clear();

                    if (list != null) {
                        for (TakeDishInfo info : list) {
                            mTakeDishInfoList.add(info);
                        }
                    }
                    mDishListAdapter.notifyDataSetChanged();
                }
                // The bottom bar is rechecked after every reload so it matches the new list
                // contents.
                mSelectBillDishBottomBarHandler.checkToShow();
                refreshBillPrintFlagForBottomBar();
            }
        }.execute(0);
    }

    private void refreshBillPrintFlagForBottomBar() {
    }

    /**
     * Filled from the decor view by `ViewHolderUtils.initViewHolder` in `onCreate`; all its fields
     * are read only after that call.
     */
    public static class Holder implements ViewHolder {
        public TextView table_name_text;
        public ListView bill_dish_list;
        public View bill_bc_container;
        public EditText bill_bc;
        public View bill_xs_container;
        public EditText bill_xs;
        public View bill_no_container;
        public TextView bill_no_text;
        public EditText bill_request;
        public View bottom_bar_container;
        public View ll_bc;
        public TextView tv_bc_amount;
        public View ll_modify_table;
        public View bill_request_ll;
    }
}
