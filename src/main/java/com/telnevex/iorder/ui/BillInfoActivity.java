/*
 * Shows one open bill: its ordered dishes grouped under header rows, the bill totals and the list
 * of payments already made. Taps on a dish row and the bottom buttons run dish-level and
 * bill-level operations. Each operation sends a request through HttpAccess on a background task
 * and, when it succeeds, usually calls refreshBillDishList to fetch the bill and its dishes again.
 * The fields mBillInfo and mBillDishList are shared by every handler. The static helpers start an
 * external bank-card app through an explicit component and hand its results back through static
 * callbacks, which onActivityResult calls.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.PackageManagerUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BackReason;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.BillInfoPaid;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.ConnectTableHandler;
import com.telnevex.iorder.dialog.ConsumerTypesDialog;
import com.telnevex.iorder.dialog.PayBillInfoDialog;
import com.telnevex.iorder.dialog.SelectDiscountCardDialog;
import com.telnevex.iorder.dialog.UseCouponDialog;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.BackGiftBillDishItem;
import com.telnevex.iorder.model.BillConsumer;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.SaoBeiBankCardPayResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.tool.GiftDishReasons;
import com.telnevex.iorder.ui.adapter.BillDishListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.async.BatchSignDishTask;
import com.telnevex.iorder.ui.async.GetBillInfoTask;
import com.telnevex.iorder.ui.async.StartCookDishTask;
import com.telnevex.iorder.ui.commons.ThirdCouponType;
import com.telnevex.iorder.ui.dialog.BillOptionsInterface;
import com.telnevex.iorder.ui.dialog.BillOtherOptionDialog;
import com.telnevex.iorder.ui.dialog.SelectDishBackGiftDialog;
import com.telnevex.iorder.ui.dialog.SelectDishDialog;
import com.telnevex.iorder.ui.dialog.SelectVipCustomerDialog;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.ui.handler.BackOnBillOffHandler;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.IorderBillInfoModifyHandler;
import com.telnevex.iorder.ui.handler.MemberCardPayHandler;
import com.telnevex.iorder.ui.handler.SelectATableHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.utils.download.PayOnlineHandler;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for the top bar and the bottom buttons, and as the item listener for
 * the dish list. Both are registered in onCreate.
 */
public class BillInfoActivity extends ExActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Sent as the "version" extra in the bundle for every external bank-card request: sign-in,
     * consume and refund.
     */
    public static final String UNION_VERSION = "1.0.8";
    /**
     * Value of the "transName" extra for the sign-in request. CONSUME and REFUND below are the
     * values for payment and refund.
     */
    public static final String SIGN_IN = "签到";
    /**
     * The three bank-card request codes (200, 100 and 300) must differ from each other and from 5,
     * which the table-selection screens use. onActivityResult tells the results apart by request
     * code alone.
     */
    public static final int REQUEST_SIGN_iN = 200;

    public static final String CONSUME = "消费";

    public static final int REQUEST_BANK_CARD_PAY = 100;
    /**
     * Held statically so the result can be delivered in onActivityResult after the external app
     * returns. Each call to startBankCarPayActivity replaces the previous callback.
     */
    protected static UtilCallback<SaoBeiBankCardPayResult> mPayCallBack;

    public static final int REQUEST_BANK_CARD_REFUND = 300;
    protected static UtilCallback<SaoBeiBankCardPayResult> mRefundCallBack;

    protected static UtilCallback<Boolean> mSaoBeiSignCallBack;

    public static final String REFUND = "消费撤销";

    /**
     * Explicit component of the external bank-card app. All three static helpers target it, so a
     * missing app is detected beforehand with PackageManagerUtil.
     */
    public static final ComponentName mComponent = new ComponentName("com.fuyousf.android.fuious", "com.fuyousf.android.fuious.MainActivity");


    /**
     * Holds the dish rows with header rows inserted between them by markBillDishByTimeAndUser. The
     * adapter is bound to this same list object, so refreshes clear and refill it in place instead
     * of assigning a new list.
     */
    private List<BillDish> mBillDishList = new ArrayList<BillDish>();

    /**
     * Filled from the "bill_info" extra in onCreate. A successful refresh replaces it with the
     * server copy; the discount and bind-member flows update it in place with copyFrom.
     */
    BillInfo mBillInfo;

    /**
     * Filled from the "open_bill_info" extra. It supplies the table name for titles, the table
     * number checked by connect, and the bill number used by batch and merge requests.
     */
    OpenBillInfo mOpenBillInfo;

    /**
     * Public static flag checked in onResume. When true, the bill is fetched again on return to
     * this screen. onCreate and successful refreshes reset it to false.
     */
    public static boolean mDataChanged = false;

    /**
     * Stays null until the background database read in findDishTableFromBillInfo finishes, and
     * stays null if no table row matches the bill's TH.
     */
    private DishTable mDishTable;

    private BillDishListAdapter mBillDishListAdapter;

    /**
     * UI Components
     */
    private Holder mHolder;

    private WmfTopBar mWmfTopBar;
    /**
     * Recomputed by every call to markBillDishByTimeAndUser. It is true when any row has ZZBJ "1",
     * and the other-options dialog receives it.
     */
    private boolean hasWaitCallDish = false;

    /**
     * Stores the callback before checking for the app, so the callback is replaced even when only
     * the alert is shown. The result reaches onActivityResult under REQUEST_SIGN_iN, with success
     * true only for RESULT_OK.
     */
    public static void signIn(ExActivity activity, UtilCallback<Boolean> callback) {
        mSaoBeiSignCallBack = callback;
        if (PackageManagerUtil.isSaoBeiBankCardPayAppAvailable(ExApplication.get())) {
            try {
                // Any exception while building or starting the intent is caught here with no
                // message shown and no callback made.
                Intent intent = new Intent();
                intent.setComponent(mComponent);

                Bundle bundle = new Bundle();
                bundle.putString("transName", SIGN_IN);
                bundle.putString("version", UNION_VERSION);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, REQUEST_SIGN_iN);
            } catch (Exception e1) {
            }
        } else {
            AlertUtil.alert(activity, "未安装扫呗银行卡支付应用，不能使用银行卡支付");
        }
    }

    /**
     * Sends the payment amount and bill number as string extras, which are passed through
     * unchanged. The result is matched by REQUEST_BANK_CARD_PAY and turned into a
     * SaoBeiBankCardPayResult with generateSaoBeiResult.
     */
    public static void startBankCarPayActivity(String billNumber, String payAmount, ExActivity activity, UtilCallback<SaoBeiBankCardPayResult> callback) {
        mPayCallBack = callback;
        if (PackageManagerUtil.isSaoBeiBankCardPayAppAvailable(ExApplication.get())) {
            try {
                Intent intent = new Intent();
                intent.setComponent(mComponent);

                Bundle bundle = new Bundle();
                bundle.putString("transName", CONSUME);
                bundle.putString("amount", payAmount);
                bundle.putString("orderNumber", billNumber);
                bundle.putString("version", UNION_VERSION);
                intent.putExtras(bundle);

                activity.startActivityForResult(intent, REQUEST_BANK_CARD_PAY);
            } catch (Exception e1) {
            }
        } else {
            AlertUtil.alert(activity, "未安装扫呗银行卡支付应用，不能使用银行卡支付");
        }
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    /**
     * Like startBankCarPayActivity, but oldTrace identifies the earlier transaction to reverse,
     * and "isManagePwd" is sent as the string "false". The result is matched by
     * REQUEST_BANK_CARD_REFUND.
     */
    public static void refundBankCardPay(String billNumber, String payAmount, String oldTrace, ExActivity activity, UtilCallback<SaoBeiBankCardPayResult> callback) {
        mRefundCallBack = callback;
        if (PackageManagerUtil.isSaoBeiBankCardPayAppAvailable(ExApplication.get())) {
            try {
                Intent intent = new Intent();
                intent.setComponent(mComponent);

                Bundle bundle = new Bundle();
                bundle.putString("transName", REFUND);
                bundle.putString("amount", payAmount);
                bundle.putString("oldTrace", oldTrace);
                bundle.putString("isManagePwd", "false");
                bundle.putString("orderNumber", billNumber);
                bundle.putString("version", UNION_VERSION);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, REQUEST_BANK_CARD_REFUND);
            } catch (Exception e1) {
            }
        } else {
            AlertUtil.alert(activity, "未安装扫呗银行卡支付应用，不能使用银行卡支付");
        }
    }

    /**
     * data must not be null; onActivityResult checks this before calling. The extras are read
     * whatever the value of success, so a cancelled result can still carry a trace or card number
     * if the external app supplied one.
     */
    public static SaoBeiBankCardPayResult generateSaoBeiResult(boolean success, String reason, Intent data) {
        String traceNo = data.getStringExtra("traceNo");// 交易系统流水号
        String batchNo = data.getStringExtra("batchNo");// 批次号
        String orderNumber = data.getStringExtra("orderNumber");// 订单号
        String cardNo = data.getStringExtra("cardNo");// 卡号
        String amount = data.getStringExtra("amount");// 交易金额
        return new SaoBeiBankCardPayResult(success, reason, traceNo, batchNo, orderNumber, cardNo, amount);
    }

    /**
     * Asks for confirmation, then signs one dish on the server. On server success the row is
     * marked signed locally and the callback only redraws, without reloading from the server.
     */
    public static void onSignDishClicked(ExActivity activity, Session session, BillDish billDish, UtilCallback<String> successCallback) {
        AlertUtil.alert(activity, "请问您确定要勾挑（" + billDish.getZWCM() + "）吗？", (dialog, which) -> {
            new AsyncTask<String, Void, HttpResult<String>>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgressDialog("勾挑中...");
                }

                @Override
                protected HttpResult<String> doInBackground(String... params) {
                    String billDishBH = params[0];
                    return HttpAccess.signDish(session, billDish.getZDH(), billDishBH);
                }

                @Override
                protected void onPostExecute(HttpResult<String> httpResult) {
                    activity.closeProgressDialog();
                    // isSuccess on HttpResult reports whether the request itself worked. The
                    // XMLHead parsed from the body then says whether the server accepted the
                    // operation. Most handlers in this class check both levels in this order.
                    if (httpResult.isSuccess()) {
                        XMLHead head = XMLHead.parse(httpResult.getData());
                        if (head.isSuccess()) {
                            // Only the local row is marked signed. The bill is not fetched again,
                            // so other fields of the row keep their old values until the next
                            // refresh.
                            billDish.signed();
                            successCallback.callback("");
                            activity.toastString(head.ResultMsg);
                        } else {
                            activity.alert(head.ResultMsg);
                        }
                    } else {
                        activity.alert(httpResult.getMsg());
                    }
                }
            }.execute(billDish.getBH());
        }, true);
    }

    /**
     * Convenience overload that passes a null "from" and finishOnInto false.
     */
    public static void into(ExActivity activity, OpenBillInfo billInfo, boolean selectAutoAddDish) {
        into(activity, billInfo, selectAutoAddDish, null, false);
    }

    /**
     * Loads the bill by number and its dishes (BillInfoLoadTask), then opens this screen, or dish
     * selection for a bill without dishes. finishOnInto is unboxed there, so it must be non-null.
     */
    public static void into(ExActivity activity, OpenBillInfo mOpenBillInfo, boolean selectAutoAddDish, String from, Boolean finishOnInto) {
        new BillInfoLoadTask(activity, from, mOpenBillInfo, finishOnInto, selectAutoAddDish).execute(mOpenBillInfo);
    }

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_bill_info);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        // The dish list arrives as a forward parameter rather than an intent extra. A null list
        // alerts and then finishes; an empty list continues with no rows.
        List<BillDish> billDishS = (List<BillDish>) takeForwardParams("bill_dish_list");
        if (billDishS == null) {
            alert("没有菜品", (dialog, which) -> ActivityAnimationSwitcherUtils.finish(getExActivity()));
            // Returning here leaves mHolder null. showBillPayments checks for that, so the
            // onResume that follows does nothing harmful while the alert is shown.
            return;
        } else if (!billDishS.isEmpty()) {
            mBillDishList.addAll(markBillDishByTimeAndUser(billDishS));
        }
        // Fills the Holder's view fields from the decor view. This has to happen before any
        // refreshUI or showBillPayments call, because both dereference mHolder.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mBillInfo = getIntent().getParcelableExtra("bill_info");
        mOpenBillInfo = getIntent().getParcelableExtra("open_bill_info");
        // mOpenBillInfo must be present from here on. getBillNO and the calls below dereference it
        // with no null check.
        BackOnBillOffHandler.add(mOpenBillInfo.getBillNO());
        CachePromotionPrice.load(mOpenBillInfo);
        // Runs in the background, so mDishTable is not yet set when onCreate returns. Handlers
        // that read it, such as add table and the options dialog, may see null if used very early.
        findDishTableFromBillInfo();
        // Cleared so the onResume that follows creation does not fetch data that was just passed
        // in.
        mDataChanged = false;

        // getBillTitle reads both mOpenBillInfo and mBillInfo, so it must come after both are
        // assigned above.
        String title = getBillTitle("已点菜品");
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), title);
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20);
        mWmfTopBar.setOnLeftBtn0ClickListener(this);
        mWmfTopBar.setOnRightBtn0ClickListener(this);

        mHolder.take_dish_btn.setOnClickListener(this);
        mHolder.pre_settle_btn.setOnClickListener(this);
        mHolder.pay_bill_btn.setOnClickListener(this);
        mHolder.change_table_btn.setOnClickListener(this);
        mHolder.union_table_btn.setOnClickListener(this);
        mHolder.drop_bill_btn.setOnClickListener(this);
        mHolder.print_desk_table_btn.setOnClickListener(this);
        mHolder.modify_table_btn.setOnClickListener(this);
        mHolder.other_btn.setOnClickListener(this);

        mHolder.bill_dish_list.setOnItemClickListener(this);

        mBillDishListAdapter = new BillDishListAdapter(this, mBillDishList);
        mHolder.bill_dish_list.setAdapter(mBillDishListAdapter);

        refreshUI();

        // Both buttons are hidden first, and then exactly one is shown according to the
        // quickDishPayBillInBillInfo setting: the pay button when it is on, the pre-settle button
        // otherwise.
        ViewUtils.setVisibility(mHolder.pre_settle_btn, View.GONE);
        ViewUtils.setVisibility(mHolder.pay_bill_btn, View.GONE);

        if (ParamSettingFragment.quickDishPayBillInBillInfo()) {
            ViewUtils.setVisibility(mHolder.pay_bill_btn, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(mHolder.pre_settle_btn, View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Looks up the local table whose BH equals the bill's TH and keeps the first match. No UI is
     * updated when it finishes.
     */
    private void findDishTableFromBillInfo() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<DishTable> list = DBInterface.readByWhere(DishTable.class, "BH=?", mBillInfo.TH);
                if (list != null && list.size() > 0) {
                    mDishTable = list.get(0);
                }

                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only refetches when another screen set the flag. Otherwise the list shown is whatever
        // the last load produced.
        if (mDataChanged) {
            refreshBillDishList();
        }

        // Runs on every resume, so the paid list is rebuilt from the current mBillInfo even
        // without a refetch.
        showBillPayments();
    }

    /**
     * Fetches the bill header and then its dishes on one background task, and passes an Object[]
     * of {BillInfo or null, HttpResult} to onPostExecute. The callback runs only when the dish
     * list comes back non-empty, after mBillInfo and the rows are replaced and before refreshUI
     * redraws.
     */
    private void refreshBillDishList(UtilCallback<String> callback) {
        if (mBillInfo == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在刷新...");
            }

            @Override
            protected Object doInBackground(Void... params) {
                // Looked up by the current bill number. The header result decides whether the
                // dishes are requested at all.
                HttpResult<String> httpResult = HttpAccess.getBillInfoByBillNO(mBillInfo.getBH());
                BillInfo updateBillInfo = null;
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> billInfoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        // Zero matches and more than one match both become a synthetic failing
                        // HttpResult with code -1. Only exactly one match continues to the dish
                        // request.
                        if (billInfoList.size() == 0) {
                            httpResult = new HttpResult<>(new ReturnCode(-1, "没有找到订单"));
                        } else if (billInfoList.size() == 1) {
                            updateBillInfo = billInfoList.get(0);
                        } else {
                            httpResult = new HttpResult<>(new ReturnCode(-1, "这里不能使用台号"));
                        }
                    }
                }
                // When no bill was found, the first result is passed on as is. That can be a
                // transport failure, a synthetic -1 result, or a successful response whose head
                // failed, which onPostExecute then parses again and alerts with its ResultMsg.
                if (updateBillInfo == null) {
                    return new Object[]{updateBillInfo, httpResult};
                } else {
                    // The second request's result replaces the header result. From here on,
                    // onPostExecute only looks at the dish response.
                    return new Object[]{updateBillInfo, HttpAccess.getBillDishes(mBillInfo.getBH())};
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                closeProgressDialog();
                // The activity may have started finishing while the request ran. The progress
                // dialog is closed first, and nothing else is touched.
                if (isFinishing()) {
                    return;
                }
                Object[] obj = (Object[]) o;
                HttpResult<String> httpResult = (HttpResult<String>) obj[1];
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        mDataChanged = false;
                        // mBillInfo is replaced as soon as the dish response succeeds, even when
                        // the dish list turns out to be empty and the rows are left as they were.
                        mBillInfo = (BillInfo) obj[0];
                        List<BillDish> billDishList = XPathUtils.formatList(BillDish.class, head.getBodyNodeList());
                        // An empty dish list leaves the old rows in place and opens dish
                        // selection, unless this screen was opened from that selection screen, as
                        // the intent's "from" extra shows. This screen itself stays open.
                        if (billDishList.size() > 0) {
                            mBillDishList.clear();
                            mBillDishList.addAll(markBillDishByTimeAndUser(billDishList));
                            // The callback sees the new mBillInfo and rows, but runs before
                            // refreshUI, so views such as the totals still show the old values
                            // while it runs.
                            callback.callback("加载成功");
                            refreshUI();
                        } else if (!"select_bill_dish".equals(getIntent().getStringExtra("from"))) {
                            intoSelectBillDishActivity(getOpenBillInfo());
                        }
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }

            private void intoSelectBillDishActivity(OpenBillInfo bizDate) {
                SelectBillDishActivity.into(getExActivity(), bizDate, false);
            }
        }.execute();
    }

    /**
     * Same two-step flow as the callback variant above, with no callback. This is the refresh most
     * operation handlers call after a success.
     */
    final void refreshBillDishList() {
        if (mBillInfo == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在刷新...");
            }

            @Override
            protected Object doInBackground(Void... params) {
                HttpResult<String> httpResult = HttpAccess.getBillInfoByBillNO(mBillInfo.getBH());
                BillInfo updateBillInfo = null;
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> billInfoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        if (billInfoList.size() == 0) {
                            httpResult = new HttpResult<>(new ReturnCode(-1, "没有找到订单"));
                        } else if (billInfoList.size() == 1) {
                            updateBillInfo = billInfoList.get(0);
                        } else {
                            httpResult = new HttpResult<>(new ReturnCode(-1, "这里不能使用台号"));
                        }
                    }
                }
                if (updateBillInfo == null) {
                    return new Object[]{updateBillInfo, httpResult};
                } else {
                    return new Object[]{updateBillInfo, HttpAccess.getBillDishes(mBillInfo.getBH())};
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                closeProgressDialog();
                if (isFinishing()) {
                    return;
                }
                Object[] obj = (Object[]) o;
                HttpResult<String> httpResult = (HttpResult<String>) obj[1];
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        mDataChanged = false;
                        mBillInfo = (BillInfo) obj[0];
                        List<BillDish> billDishList = XPathUtils.formatList(BillDish.class, head.getBodyNodeList());
                        if (billDishList.size() > 0) {
                            mBillDishList.clear();
                            mBillDishList.addAll(markBillDishByTimeAndUser(billDishList));
                            refreshUI();
                        } else if (!"select_bill_dish".equals(getIntent().getStringExtra("from"))) {
                            intoSelectBillDishActivity(getOpenBillInfo());
                        }
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }

            private void intoSelectBillDishActivity(OpenBillInfo bizDate) {
                SelectBillDishActivity.into(getExActivity(), bizDate, false);
            }
        }.execute();
    }

    /**
     * Returns a new list with a header row before each run of consecutive dishes that share user
     * and order time. For rows A(u1,t1), B(u1,t1), C(u2,t1), A2(u1,t1) the result is H(u1,t1), A,
     * B, H(u2,t1), C, H(u1,t1), A2. A tag that returns after a different one gets a new header.
     * Null or empty input gives an empty list and leaves hasWaitCallDish false.
     */
    private List<BillDish> markBillDishByTimeAndUser(List<BillDish> billDishList) {
        // Reset before the early return, so an empty dish list also clears the wait-call flag.
        hasWaitCallDish = false;
        List<BillDish> all = new ArrayList<>();
        if (billDishList == null || billDishList.isEmpty()) {
            return all;
        }
        String lastShowUserTag = null;
        for (BillDish billDish : billDishList) {
            if ("1".equals(billDish.getZZBJ())) {
                hasWaitCallDish = true;
            }
            String userId = billDish.getOpenUserId();
            // Falls back to the operator field CZYM when the row has no open-user id, so dishes
            // ordered by a staff member group by that operator.
            if (StringUtil.isEmpty(userId)) {
                userId = billDish.getCZYM();
            }
            // The tag is the user id joined with the order time DCSJ as one string. Two rows match
            // only when both parts are equal.
            String userTag = userId + billDish.getDCSJ();
            if (lastShowUserTag == null || !lastShowUserTag.equals(userTag)) {
                lastShowUserTag = userTag;
                // The header is built with the four-argument constructor. Code elsewhere treats
                // rows whose BH is empty as headers: refreshUI's count, onItemClick and the batch
                // filters skip them.
                BillDish leading = new BillDish(billDish.getOpenUser(), userId, billDish.getDCSJ(), billDish.CZYM);
                all.add(leading);
            }
            all.add(billDish);
        }
        return all;
    }

    /**
     * The top bar's right button doubles as the member button. It is shown only when the bill has
     * a customer number KHBH, and onMemberInfoClick checks the same field.
     */
    private void refreshMemberInfoBtn() {
        if (StringUtil.isEmpty(mBillInfo.getKHBH())) {
            mWmfTopBar.hideRightBtn0();
        } else {
            mWmfTopBar.showRightBtn0Text("会员");
        }
    }

    /**
     * Redraws the list and the summary from mBillInfo and mBillDishList, so callers must update
     * both first. The dish count is the number of distinct CPH codes, not rows: two rows of the
     * same dish count once.
     */
    private void refreshUI() {
        refreshMemberInfoBtn();
        if (mBillDishListAdapter != null) {
            mBillDishListAdapter.notifyDataSetChanged();
        }
        Set<String> dishCodeSet = new HashSet<>();
        for (BillDish billDish : mBillDishList) {
            // Skips header rows, which have an empty BH.
            if (StringUtil.isEmpty(billDish.BH)) {
                continue;
            }
            // The quantity still ordered is DCS minus TCS. Rows whose remainder is exactly zero,
            // such as 2 ordered and 2 returned, are left out of the count, as are rows whose LXBH
            // is "00".
            BigDecimal selectedCount = billDish.getDCS().subtract(billDish.getTCS());
            if (!"00".equals(billDish.getLXBH()) && selectedCount.compareTo(BigDecimal.ZERO) != 0) {
                dishCodeSet.add(billDish.getCPH());
            }
        }
        int dishLength = dishCodeSet.size();
        // The amounts are shown as the raw strings from the bill, without formatting.
        mHolder.bill_total_amount.setText(String.format("消费: %s元", mBillInfo.getXFJE()));
        mHolder.bill_should_pay_amount.setText(String.format("应收: %s元 共%d种菜", mBillInfo.getYSJE(), dishLength));

        // The member reference price is shown only when both amounts are present and differ as
        // numbers. compareTo ignores scale, so "10" and "10.00" count as equal and the line is
        // hidden.
        if (StringUtil.isNotEmpty(mBillInfo.getXFJE()) && StringUtil.isNotEmpty(mBillInfo.getHYJ())) {
            BigDecimal xfje = new BigDecimal(mBillInfo.getXFJE());
            BigDecimal hyje = new BigDecimal(mBillInfo.getHYJ());
            if (hyje.compareTo(xfje) != 0) {
                mHolder.tv_vip_price.setVisibility(View.VISIBLE);
                mHolder.tv_vip_price.setText(String.format("参考会员价: %s元", mBillInfo.getHYJ()));
            } else {
                mHolder.tv_vip_price.setVisibility(View.GONE);
            }
        } else {
            mHolder.tv_vip_price.setVisibility(View.GONE);
        }

        // SFYJ marks a pre-settled bill. It sets the button label and the status badge here, and
        // onPreSettleBtnClicked and onTakeDishBtnClicked branch on the same flag.
        if (mBillInfo.isSFYJ()) {
            mHolder.pre_settle_btn.setText("取消预结");
            mHolder.pre_status.setVisibility(View.VISIBLE);
        } else {
            mHolder.pre_settle_btn.setText("预结");
            mHolder.pre_status.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to building an OpenBillInfo from mBillInfo when no open-bill info was passed in.
     */
    private OpenBillInfo getOpenBillInfo() {
        if (mOpenBillInfo != null) {
            return mOpenBillInfo;
        }
        return OpenBillInfo.create(mBillInfo);
    }

    @Override
    public void onClick(View v) {
        // The top-bar buttons are matched by view identity before the id checks, so they take
        // precedence over the bottom buttons.
        if (mWmfTopBar.isLeftBtn0View(v)) {
            onTopBarLeftBtnClicked();
        } else if (mWmfTopBar.isRightBtn0View(v)) {
            onMemberInfoClick();
        } else if (v.getId() == R.id.take_dish_btn) {
            onTakeDishBtnClicked();
        } else if (v.getId() == R.id.pre_settle_btn) {
            onPreSettleBtnClicked();
        } else if (v.getId() == R.id.pay_bill_btn) {
            onPayBillItemClicked();
        } else if (v.getId() == R.id.change_table_btn) {
            onChangeTableBtnClicked();
        } else if (v.getId() == R.id.union_table_btn) {
            onUnionTableBtnClicked();
        } else if (v.getId() == R.id.drop_bill_btn) {
            onDropBillBtnClicked();
        } else if (v.getId() == R.id.print_desk_table_btn) {
            onPrintDeskTableBtnClicked();
        } else if (v.getId() == R.id.modify_table_btn) {
            onModifyTableBtnClicked();
        } else if (v.getId() == R.id.other_btn) {
            onOtherBtnClicked();
        }

    }

    /**
     * The local desk ticket is printed first in every case. The server-side print request runs in
     * addition only when canPrintWuxianTmd allows it for ORDER_DESK. The server's message is
     * alerted whether its head succeeded or not.
     */
    private void onPrintDeskTableBtnClicked() {
        LocalPrintTicketUtil.print(getExActivity(), PrintTicketType.ORDER_DESK, mBillInfo.getBH());
        if (LocalPrintTicketUtil.canPrintWuxianTmd(PrintTicketType.ORDER_DESK)) {
            new AsyncTask<Integer, Void, HttpResult<String>>() {
                @Override
                protected void onPreExecute() {
                    showProgressDialog("正在操作...");
                }

                @Override
                protected HttpResult<String> doInBackground(Integer... params) {
                    return HttpAccess.printXfd(mBillInfo.getBH());
                }

                @Override
                protected void onPostExecute(HttpResult<String> httpResult) {
                    closeProgressDialog();
                    if (httpResult.isSuccess()) {
                        XMLHead head = XMLHead.parse(httpResult.getData());
                        if (head.isSuccess()) {
                            alert(head.ResultMsg);
                        } else {
                            alert(head.ResultMsg);
                        }
                    } else {
                        alert(httpResult.getMsg());
                    }
                }
            }.execute(0);
        }
    }

    /**
     * Cancels the whole bill on the server with no confirmation step before the request.
     */
    private void onDropBillBtnClicked() {
        new AsyncTask<Integer, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在取消单据...");
            }

            @Override
            protected HttpResult<String> doInBackground(Integer... params) {
                return HttpAccess.dropBill(mBillInfo.getBH());
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        // Table status is marked for refresh, and this screen closes,
                        // only after the user acknowledges the message.
                        alert(head.ResultMsg, (dialog, id) -> {
                            TableGroupFragment.mRefreshTableStatus = true;
                            ActivityAnimationSwitcherUtils.finish(getExActivity());
                        }, true);
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute(0);
    }

    /**
     * After the bill is modified, the table overview is marked for refresh and this screen's data
     * is fetched again. The callback's string argument is not used here.
     */
    private void onModifyTableBtnClicked() {
        IorderBillInfoModifyHandler.execute(getExActivity(), mBillInfo, test -> {
            TableGroupFragment.mRefreshTableStatus = true;
            refreshBillDishList();
        });
    }

    /**
     * 换台
     */
    private void onChangeTableBtnClicked() {
        // Opens table selection with request code 5 and action "change_table". With no
        // "bill_dishes_bh" extra, onActivityResult moves the whole bill with a null target bill.
        Intent intent = new Intent();
        intent.putExtra("action", "change_table");
        intent.setClass(getExActivity(), SelectATableActivity.class);
        startActivityForResult(intent, 5);
        ActivityAnimationSwitcherUtils.start(getExActivity());
    }

    /**
     * 整单并台
     */
    private void onUnionTableBtnClicked() {
        // Same request code 5 as change table. onActivityResult tells the two apart only by the
        // returned "action" extra.
        Intent intent = new Intent();
        intent.putExtra("action", "union_table");
        intent.setClass(getExActivity(), SelectATableActivity.class);
        startActivityForResult(intent, 5);
        ActivityAnimationSwitcherUtils.start(getExActivity());
    }

    /**
     * Tables chosen by connect are added here for the life of the activity. The selection
     * validator rejects tables already in the list.
     */
    private List<DishTable> mConnectTableList = new ArrayList<>();

    /**
     * 连台
     */
    private void onConnectTableBtnClicked() {

        // The "muti" extra asks the selection screen for several tables. They come back as the
        // "dish_tables" parcelable array.
        Intent intent = new Intent();
        intent.putExtra("muti", true);
        // The validator returns an error message to reject a table, or null to accept it. It
        // checks only when a dish state is supplied: the state must be "1", and the table must be
        // neither already chosen nor this bill's own table.
        SelectATableHandler.select(getExActivity(), intent, (table, dishState) -> {
            if (dishState != null) {
                if (!"1".equals(dishState.getZt())) {
                    return "不正确的餐台状态";
                }
                if (mConnectTableList.contains(table) || mOpenBillInfo.getTableNO().equals(table.getBh())) {
                    return "餐台已选择";
                }
            }
            return null;
        }, itt -> {
            // Each parcelable is cast to DishTable, so the selection screen must return DishTable
            // objects in this array.
            Parcelable[] parcelableArrayExtra = itt.getParcelableArrayExtra("dish_tables");
            for (Parcelable parcelable : parcelableArrayExtra) {
                DishTable table = (DishTable) parcelable;
                mConnectTableList.add(table);
            }
            // Sends the whole accumulated list, including tables from earlier connects, along with
            // this bill's number.
            ConnectTableHandler.connect(getExActivity(), mOpenBillInfo.billNO, mConnectTableList, aVoid -> AlertUtil.toast("连台成功"));
        });
    }


    /**
     * 加台
     */
    private void onAddTableBtnClicked() {
        // Reads mDishTable, so it needs the background table lookup from onCreate to have found a
        // table. The new bill opened by the dialog is shown through into on a new screen.
        UtilOpenDishTable.open(getExActivity(), R.style.Theme_CPFF_Light_Dialog,
                mDishTable.getBh() + "号台搭台", "搭台人数",
                mDishTable.getBh(), mDishTable.getMc(), true,
                openBillInfo -> BillInfoActivity.into(getExActivity(), openBillInfo, false));
    }

    /**
     * 换到指定的餐台上
     */
    private void onChangeTableSelected(String tableBh, String targetBillNo, String billDishesBh) {
        // Moves the dishes whose ids are listed in billDishesBh, or the whole bill when that is
        // empty, to tableBh, optionally into targetBillNo. With no target bill only a toast is
        // shown; otherwise this bill is fetched again, since its dishes changed.
        new AsyncTask<Void, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("换台中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.changeTableV2(mBillInfo.getBH(), tableBh, targetBillNo, billDishesBh);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    // The change-table response is parsed with XMLHeadV2, unlike most handlers
                    // here, which use XMLHead.
                    XMLHeadV2 head = XMLHeadV2.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        mDataChanged = false;
                        if (StringUtil.isEmpty(targetBillNo)) {
                            AlertUtil.toast(head.ResultMsg);
                        } else {
                            refreshBillDishList();
                        }
                        TableGroupFragment.mRefreshTableStatus = true;
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * 左右合并
     */
    private void onUnionTableBtnClicked(DishTable dishTable) {
        // Merges this bill into the chosen table, using mOpenBillInfo's bill number and the
        // table's BH.
        new AsyncTask<DishTable, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("整单合并中...");
            }

            @Override
            protected HttpResult<String> doInBackground(DishTable... params) {
                return HttpAccess.unionTable(mOpenBillInfo.getBillNO(), params[0].getBh());
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        alert(head.ResultMsg);
                        TableGroupFragment.mRefreshTableStatus = true;
                        refreshBillDishList();
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute(dishTable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, data must not be null, because the action extra is read straight away.
        // Results other than OK for code 5 fall through every branch and are ignored.
        if (5 == requestCode && resultCode == RESULT_OK) {
            String action = data.getStringExtra("action");
            DishTable dishTable = data.getParcelableExtra("dish_table");
            if (dishTable == null) {
                alert("错误，没有餐台");
            } else {
                String targetTableId = dishTable.getBh();
                if ("change_table".equals(action)) {
                    String dishIds = data.getStringExtra("bill_dishes_bh");
                    // When dish ids are present, the bills on the target table are looked up. Zero
                    // bills gives a toast only; one bill is used directly; several are offered in
                    // a picker.
                    if (StringUtil.isNotEmpty(dishIds)) {
                        UtilCheckBillInfo.checkIgnoreError(getExActivity(), null, targetTableId, billInfoList -> {
                            if (billInfoList.size() == 0) {
                                AlertUtil.toast("操作失败，该台无账单");
                            } else if (billInfoList.size() == 1) {
                                onChangeTableSelected(targetTableId, billInfoList.get(0).getBH(), dishIds);
                            } else {
                                String[] items = new String[billInfoList.size()];
                                for (int i = 0; i < items.length; i++) {
                                    BillInfo billInfo = billInfoList.get(i);
                                    String dtn;
                                    // A bill with no DTH gets two spaces in its label instead.
                                    // Labels read as TMC, then DTH or the spaces, then "-" and BH.
                                    if (StringUtil.isEmpty(billInfo.getDTH())) {
                                        dtn = "  ";
                                    } else {
                                        dtn = billInfo.getDTH();
                                    }
                                    items[i] = billInfo.getTMC() + dtn + "-" + billInfo.getBH();
                                }
                                AlertUtil.selectItem(getExActivity(), "请选择目标账单", items, (dialog, which) -> onChangeTableSelected(targetTableId, billInfoList.get(which).getBH(), dishIds));
                            }
                        });
                    } else {
                        // With no dish ids the whole bill is moved and no target bill is passed.
                        onChangeTableSelected(targetTableId, null, dishIds);
                    }
                } else if ("union_table".equals(action)) {
                    onUnionTableBtnClicked(dishTable);
                }
            }
        } else if (REQUEST_BANK_CARD_PAY == requestCode) {
            // A null intent shows a toast and returns without calling mPayCallBack.
            if (data == null) {
                AlertUtil.toast(this, "刷卡失败，扫呗数据错误。");
                return;
            }
            String reason = "";
            boolean success = false;
            // Only RESULT_OK counts as success. RESULT_CANCELED takes the reason from the extras.
            // Any other result code leaves success false with an empty reason.
            switch (resultCode) {
                case RESULT_OK:
                    reason = "";
                    success = true;
                    break;
                case RESULT_CANCELED:
                    Bundle bundle = data.getExtras();
                    reason = (String) bundle.get("reason");
                    break;
            }
            // The callback stays stored after it is called, so a later pay result under the same
            // code reaches the same callback unless it has been replaced.
            if (mPayCallBack != null) {
                mPayCallBack.callback(generateSaoBeiResult(success, reason, data));
            }
        } else if (REQUEST_BANK_CARD_REFUND == requestCode) {
            // Same handling as payment, but with the refund callback and its own toast when the
            // intent is null.
            if (data == null) {
                AlertUtil.toast(this, "退款失败，扫呗数据错误。");
                return;
            }

            String reason = "";
            boolean success = false;

            switch (resultCode) {
                case RESULT_OK:
                    reason = "";
                    success = true;
                    break;
                case RESULT_CANCELED:
                    Bundle bundle = data.getExtras();
                    reason = (String) bundle.get("reason");
                    break;
            }

            if (mRefundCallBack != null) {
                mRefundCallBack.callback(generateSaoBeiResult(success, reason, data));
            }
        } else if (REQUEST_SIGN_iN == requestCode) {

            boolean success = false;

            switch (resultCode) {
                case RESULT_OK:
                    success = true;
                    break;
                case RESULT_CANCELED:
                    break;
            }

            if (mSaoBeiSignCallBack != null) {
                mSaoBeiSignCallBack.callback(success);
            }
        }
    }

    private void onTopBarLeftBtnClicked() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mBillDishList directly, so header rows take list positions too.
        BillDish billDish = mBillDishList.get(position);
        // Header rows end here whether or not they carry an open user; both paths of this branch
        // do nothing further.
        if (StringUtil.isEmpty(billDish.BH)) {
            OpenUser openUser = billDish.getOpenUser();
            if (openUser == null) {
                return;
            }
        } else {
            Dish dish = Dish.findByBH(billDish.CPH);
            // Rows with a zero ordered quantity get no menu. Rows of type LXBH "00" get none
            // either, except the dish coded "00001".
            if (billDish.getDCS().compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            if ("00".equals(billDish.getLXBH()) && !"00001".equals(billDish.getCPH())) {
                return;
            }

            List<AlertUtil.GirdItem> items = new ArrayList<>();
            // Each menu entry is a key/label pair. The key is passed to actionForBillDishAction
            // when the entry is chosen.
            if (billDish.getDCS().compareTo(BigDecimal.ZERO) > 0) {
                items.add(new AlertUtil.GirdItem("present_dish", "赠菜"));
            }

            // Rows with state ZT 3 get no sign entry.
            if ((3 != billDish.getZT())) {
                items.add(new AlertUtil.GirdItem("sign_dish", "勾挑"));
            }

            if (billDish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
                items.add(new AlertUtil.GirdItem("cancel_present_dish", "取消赠菜"));
            }
            if (billDish.getDCS().compareTo(BigDecimal.ZERO) > 0) {
                items.add(new AlertUtil.GirdItem("discount_dish", "打折"));
            }

            // A row waiting to be called (ZZBJ "1") offers start; otherwise hasten is offered when
            // the ordered or the gift quantity is positive.
            if ("1".equals(billDish.getZZBJ())) {
                items.add(new AlertUtil.GirdItem("start_dish", "起菜"));
            } else if (billDish.getDCS().compareTo(BigDecimal.ZERO) > 0 || billDish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
                items.add(new AlertUtil.GirdItem("hasten_dish", "催菜"));
            }
            items.add(new AlertUtil.GirdItem("change_table", "转台"));
            items.add(new AlertUtil.GirdItem("modify_dish_price_quantity", "改数变价"));
            // Return and print-note are offered only for types other than "00" and only when the
            // gift quantity SCS is zero or less.
            if (!"00".equals(billDish.getLXBH()) && billDish.getSCS().compareTo(BigDecimal.ZERO) <= 0) {
                items.add(new AlertUtil.GirdItem("back_dish", "退菜"));
                items.add(new AlertUtil.GirdItem("print_dish_note", "打印备注"));
            }

            // A temporary dish with a zero actual price whose QRLSC is "0" skips the menu and goes
            // straight to price confirmation.
            if (dish != null && dish.isTempDish() && BigDecimal.ZERO.compareTo(billDish.getSJDJ()) == 0 && "0".equals(billDish.QRLSC)) {
                items.clear();
                actionForBillDishAction("confirm_temp_dish", billDish);
            } else if (!billDish.isZLYSRF()) {
                items.clear();

                if (dish == null && !billDish.isSpecDish()) {
                    AlertUtil.alert(getExActivity(), "菜品不存在，请尝试同步数据库，或者联系管理员");
                    return;
                } else if (billDish.isSpecPayByTimerBillDish()) {
                    confirmToStopTimer(billDish);
                } else if (dish != null && dish.isPayByTimer()) {
                    confirmToStopTimer(billDish);
                } else if (dish != null && dish.isPayByWeight()) {
                    actionForBillDishAction("confirm_weight", billDish);
                } else {
                    AlertUtil.alert(getExActivity(), "不支持此操作");
                }
            }

            // Both special branches above cleared the list, so this return also ends those paths
            // once their own dialog or alert is shown.
            if (items.isEmpty()) {
                return;
            }

            // Three columns of entries. The chosen entry's key is read from the same items list
            // that built the grid.
            AlertUtil.selectItemGird(getExActivity(), billDish.getZWCM(), items, 3, 10, 80, true, (dialog, which) -> {
                DialogUtils.cancel(dialog);
                actionForBillDishAction(items.get(which).getKey(), billDish);
            }, null);
        }
    }

    /**
     * Stopping the timer runs only after the user confirms.
     */
    private void confirmToStopTimer(BillDish billDish) {
        AlertUtil.confirm(getExActivity(), "确认要停止计时吗？", (dialog, which) -> {
            actionForBillDishAction("confirm_timer", billDish);
        });
    }

    /**
     * Dispatches the keys built in onItemClick plus the confirm_weight, confirm_temp_dish and
     * confirm_timer keys. An unknown key does nothing.
     */
    private void actionForBillDishAction(String key, BillDish billDish) {
        if ("present_dish".equals(key)) {
            onPresentDishClicked(billDish, null);
        } else if ("cancel_present_dish".equals(key)) {
            onCancelPresentDishClicked(billDish);
        } else if ("discount_dish".equals(key)) {
            onDiscountDishClicked(billDish);
        } else if ("hasten_dish".equals(key)) {
            // isStartDish false, so hastening does not fetch the bill again.
            onHastenDishClicked(billDish.getBH(), "催菜中...", false);
        } else if ("start_dish".equals(key)) {
            List<BillDish> dishes = new ArrayList<>();
            dishes.add(billDish);
            startDish(dishes);
        } else if ("back_dish".equals(key)) {
            onBackDishClicked(billDish);
        } else if ("confirm_weight".equals(key)) {
            onConfirmWeightDishClicked(billDish);
        } else if ("confirm_temp_dish".equals(key)) {
            onConfirmTempDishPriceClicked(billDish);
        } else if ("confirm_timer".equals(key)) {
            onConfirmTimerDishClicked(billDish);
        } else if ("print_dish_note".equals(key)) {
            onPrintDishNoteClicked(billDish);
        } else if ("change_table".equals(key)) {
            onChangeTableClicked(billDish);
        } else if ("modify_dish_price_quantity".equals(key)) {
            onModifyDishPriceQuantityClicked(billDish);
        } else if ("sign_dish".equals(key)) {
            Session session = SessionHandler.readSession();
            // Signing updates the row locally and only redraws the adapter, with no server reload.
            onSignDishClicked(getExActivity(), session, billDish, s -> mBillDishListAdapter.notifyDataSetChanged());
        }
    }

    /**
     * Joins the BH values with commas and removes the trailing one, so rows X and Y give "X,Y".
     * When called with no rows, nothing happens.
     */
    private void onChangeTableClicked(BillDish... billDishes) {
        if (billDishes.length > 0) {
            StringBuilder bhBuilder = new StringBuilder();
            for (BillDish bd : billDishes) {
                bhBuilder.append(bd.BH).append(",");
            }
            bhBuilder.deleteCharAt(bhBuilder.length() - 1);
            Intent intent = new Intent();
            intent.putExtra("action", "change_table");
            intent.putExtra("bill_dishes_bh", bhBuilder.toString());
            intent.setClass(getExActivity(), SelectATableActivity.class);
            startActivityForResult(intent, 5);
            ActivityAnimationSwitcherUtils.start(getExActivity());
        }
    }

    /**
     * The editor asks for focus and the soft keyboard 300 ms after the dialog is built.
     */
    private void onPrintDishNoteClicked(BillDish billDish) {
        EditText editText = new EditText(this);
        editText.setMinHeight(ViewUtils.getDipPx(getResources(), 40));
        SoftInputHandler.requestFocusAndShow(editText, 300);
        AlertDialog.createBuilder(this)
                .setTitle("请输入" + billDish.getZWCM() + "的备注")
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Marking the dialog not cancelable before validating keeps it open when the
                    // note is empty. It is made cancelable again only when the note passes. The
                    // other input dialogs in this class use the same pattern.
                    DialogUtils.MakeNotCancelDialog(dialog);
                    String note = editText.getText().toString();
                    if (StringUtil.isEmpty(note)) {
                        alert("请输入备注内容");
                        return;
                    }
                    DialogUtils.MakeCanCancelDialog(dialog);
                    onInputBillDishNote(billDish, note);
                }).setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                .show();
    }

    /**
     * Sends the note to print for a single dish. The server's message is alerted whether its head
     * succeeded or not, and the bill is not fetched again.
     */
    private void onInputBillDishNote(BillDish billDish, String note) {
        new AsyncTask<BigDecimal, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("处理中...");
            }

            @Override
            protected HttpResult<String> doInBackground(BigDecimal... count) {
                String billDishBH = billDish.getBH();
                return HttpAccess.printDishNote(mBillInfo.getBH(), billDishBH, note);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    alert(head.ResultMsg);
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Stops the timer using the dish's own bill number ZDH rather than mBillInfo. When the request
     * goes through, the message is alerted and the bill is fetched again whatever the head says.
     */
    private void onConfirmTimerDishClicked(BillDish billDish) {
        new AsyncTask<Void, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在停止计时...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.stopBillDishTimer(billDish.getZDH(), billDish.getBH());
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    alert(head.ResultMsg);
                    TableGroupFragment.mRefreshTableStatus = true;
                    refreshBillDishList();
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Accepts zero but rejects negative prices and any text BigDecimal cannot parse. An empty
     * field fails parsing, because this dialog has no hint fallback.
     */
    private void onConfirmTempDishPriceClicked(BillDish billDish) {
        View view = View.inflate(getExActivity(), R.layout.iorder_bill_info_confirm_temp_dish, null);
        EditText edit_price = view.findViewById(R.id.edit_price);
        SoftInputHandler.requestFocusAndShow(edit_price, 300);
        AlertDialog.createBuilder(this)
                .setTitle(billDish.getZWCM() + "确认临时菜价格")
                .setView(view)
                .setPositiveButton("确认", (dialog, which) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);
                    BigDecimal price;
                    try {
                        price = new BigDecimal(edit_price.getText().toString());
                    } catch (NumberFormatException e) {
                        alert("确认价格输入错误");
                        return;
                    }
                    if (price.compareTo(BigDecimal.ZERO) < 0) {
                        alert("确认价格不能小于0");
                        return;
                    }
                    // The request starts before the dialog is made cancelable again, so a parse or
                    // range error above leaves the dialog open for another try.
                    confirmTempDishPrice(billDish, price);
                    DialogUtils.MakeCanCancelDialog(dialog);
                })
                .setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                .setCancelable(false)
                .show();
    }

    /**
     * Sends the price as a display string. When the request goes through, the bill is fetched
     * again even if the server's head reports failure.
     */
    private void confirmTempDishPrice(BillDish billDish, BigDecimal price) {
        new AsyncTask<BigDecimal, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("确认中...");
            }

            @Override
            protected HttpResult<String> doInBackground(BigDecimal... params) {
                return HttpAccess.confirmTempDishPrice(mBillInfo.getBH(), billDish.getBH(), BigDecimalDisplay.toString(price));
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    alert(head.ResultMsg);
                    TableGroupFragment.mRefreshTableStatus = true;
                    refreshBillDishList();
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Both fields start empty with hints. The weight hint is the ordered quantity DCS without
     * trailing zeros; the quantity hint is HXZ when it is set and not "0", otherwise the same
     * value.
     */
    private void onConfirmWeightDishClicked(BillDish billDish) {
        View view = View.inflate(getExActivity(), R.layout.iorder_bill_info_confirm_weight, null);

        ConfirmWeightViewHolder holder = ViewHolderUtils.initViewHolder(view, ConfirmWeightViewHolder.class);

        String weightHint = BigDecimalDisplay.toStringTrimZeros(billDish.getDCS());

        String quantityHint = weightHint;

        if (StringUtil.isNotEmpty(billDish.HXZ) && !"0".equals(billDish.HXZ.trim())) {
            quantityHint = billDish.HXZ;
        }

        holder.edit_amount.setText("");
        holder.edit_weight.setText("");
        holder.edit_amount.setHint(quantityHint);
        holder.edit_weight.setHint(weightHint);

        // The dish is looked up again through DishListDataHandler. If it is missing, an alert is
        // shown and the dialog does not open.
        Dish dish = DishListDataHandler.findDishByBH(billDish.getCPH());

        if (dish == null) {
            AlertUtil.alert(getExActivity(), "菜品不存在，请尝试同步数据库，或者联系管理员");
            return;
        }

        // The quantity container is made visible only for pay-by-weight dishes.
        if (dish.isPayByWeight()) {
            holder.container_amount.setVisibility(View.VISIBLE);
        }

        SoftInputHandler.requestFocusAndShow(holder.edit_weight, 300);
        AlertDialog.createBuilder(this)
                .setTitle(billDish.getZWCM() + "确认重量")
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);
                    String str;

                    BigDecimal weight;
                    try {
                        // getTextOrHint uses the hint when the field is empty, so pressing confirm
                        // without typing submits the prefilled weight and quantity.
                        str = ViewUtils.getTextOrHint(holder.edit_weight);
                        weight = new BigDecimal(str);
                    } catch (NumberFormatException e) {
                        alert("重量输入错误");
                        return;
                    }
                    // Weight must be above zero. The quantity only needs to parse, so zero or
                    // negative values are sent as entered.
                    if (weight.compareTo(BigDecimal.ZERO) <= 0) {
                        alert("重量必须大于0");
                        return;
                    }

                    BigDecimal amount;
                    try {
                        str = ViewUtils.getTextOrHint(holder.edit_amount);
                        amount = new BigDecimal(str);
                    } catch (NumberFormatException e) {
                        alert("只数输入错误");
                        return;
                    }
                    confirmWeight(billDish, weight, amount);
                    DialogUtils.MakeCanCancelDialog(dialog);
                })
                .setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                .setCancelable(false)
                .show();
    }

    /**
     * Weight and quantity travel as the task's execute parameters and are read back by position:
     * weight first, quantity second.
     */
    private void confirmWeight(BillDish billDish, BigDecimal weight, BigDecimal amount) {
        new AsyncTask<BigDecimal, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("确认中...");
            }

            @Override
            protected HttpResult<String> doInBackground(BigDecimal... params) {
                return HttpAccess.verifyDishWeight(mBillInfo.getBH(), billDish.getBH(), BigDecimalDisplay.toString(params[0]), BigDecimalDisplay.toString(params[1]));
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    alert(head.ResultMsg);
                    TableGroupFragment.mRefreshTableStatus = true;
                    refreshBillDishList();
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute(weight, amount);
    }

    /**
     * 退菜
     */
    private void onBackDishClicked(BillDish billDish) {
        // The return flow belongs to UtilBackBillDish. This screen only fetches the bill again
        // when its callback runs.
        UtilBackBillDish.back(getExActivity(), billDish, s -> refreshBillDishList());
    }

    /**
     * 改数变价
     */
    private void onModifyDishPriceQuantityClicked(BillDish billDish) {
        // The fields are prefilled with the row's current selected count and price as display
        // strings.
        View view = View.inflate(getExActivity(), R.layout.iorder_bill_info_dish_modify_price_quantity, null);
        ModifyDishPriceQuantityHolder holder = ViewHolderUtils.initViewHolder(view, ModifyDishPriceQuantityHolder.class);
        holder.edit_count.setText(BigDecimalDisplay.toString(billDish.getSelectedCount()));
        holder.edit_price.setText(BigDecimalDisplay.toString(billDish.getPrice()));

        AlertDialog.createBuilder(getExActivity())
                .setTitle(billDish.getZWCM() + "改数变价")
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    BigDecimal number;
                    try {
                        // Any parse failure shows a toast and keeps the dialog open. Neither value
                        // is range-checked before sending.
                        number = new BigDecimal(holder.edit_count.getText().toString());
                    } catch (Exception e) {
                        AlertUtil.toast("数量输入错误");
                        return;
                    }

                    BigDecimal price;
                    try {
                        price = new BigDecimal(holder.edit_price.getText().toString());
                    } catch (Exception e) {
                        AlertUtil.toast("单价输入错误");
                        return;
                    }

                    // The dialog is made cancelable only after both values parse, just before the
                    // request starts.
                    DialogUtils.MakeCanCancelDialog(dialog);
                    new AsyncTask<BigDecimal, Void, HttpResult<String>>() {
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog("正在操作...");
                        }

                        @Override
                        protected HttpResult<String> doInBackground(BigDecimal... params) {
                            return HttpAccess.modifyDishPriceQuantityV2(mBillInfo.getBH(), billDish.getBH(), BigDecimalDisplay.toString(number), BigDecimalDisplay.toString(price));
                        }

                        @Override
                        protected void onPostExecute(HttpResult<String> httpResult) {
                            closeProgressDialog();
                            if (httpResult.isSuccess()) {
                                XMLHeadV2 head = XMLHeadV2.parse(httpResult.getData());
                                alert(head.ResultMsg);
                                TableGroupFragment.mRefreshTableStatus = true;
                                refreshBillDishList();
                            } else {
                                alert(httpResult.getMsg());
                            }
                        }
                    }.execute();
                })
                .setNeutralButton("取消", (dialog, which) -> DialogUtils.cancel(dialog))
                .show();
        // Runs 200 ms later so that selecting the text and focusing act on the dialog's views once
        // it is shown. Focus and the keyboard go to the count field.
        ExApplication.postDelayed(() -> {
            holder.edit_count.selectAll();
            holder.edit_price.selectAll();
            SoftInputHandler.requestFocusAndShow(holder.edit_count);
        }, 200);
    }

    /**
     * Shared by hasten and start. Only when isStartDish is true is the bill fetched again after
     * success, and the server message is alerted either way.
     */
    private void onHastenDishClicked(String dishBH, String message, boolean isStartDish) {
        new AsyncTask<String, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(message);
            }

            @Override
            protected HttpResult<String> doInBackground(String... strings) {
                String billDishBH = strings[0];
                return HttpAccess.fastTableDish(mBillInfo.getBH(), billDishBH);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                if (httpResult.isSuccess()) {
                    if (isStartDish) {
                        refreshBillDishList();
                    }
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    alert(head.ResultMsg);
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute(dishBH);
    }

    /**
     * Builds the candidate list for batch dialogs. Header rows (empty BH) and cook-way rows are
     * always dropped before the caller's predicate runs.
     */
    private List<BillDish> filterBatOperation(List<BillDish> billDishList, UtilCallbackR<BillDish, Boolean> billDishUtilCallback) {
        List<BillDish> listBillDish = new ArrayList<>();
        for (BillDish billDish : billDishList) {
            if (StringUtil.isEmpty(billDish.getBH())) {
                continue;
            }
            if (billDish.isCookWay()) {
                continue;
            }
            if (!billDishUtilCallback.callback(billDish)) {
                continue;
            }
            listBillDish.add(billDish);
        }
        return listBillDish;
    }


    /**
     * Same base filtering as filterBatOperation, with a fixed test: rows that canSign in sign
     * mode, otherwise only rows waiting to be called (ZZBJ "1").
     */
    private List<BillDish> filterBillDishList(boolean isSign, List<BillDish> listDishItem) {
        List<BillDish> listBillDish = new ArrayList<>();
        for (BillDish billDish : listDishItem) {
            if (StringUtil.isEmpty(billDish.getBH())) {
                continue;
            }
            if (billDish.isCookWay()) {
                continue;
            }
            if (isSign) {
                if (!billDish.canSign()) {
                    continue;
                }
            } else {
                if (!"1".equals(billDish.getZZBJ())) {
                    continue;
                }
            }
            listBillDish.add(billDish);
        }
        return listBillDish;
    }

    /**
     * Sends the chosen rows to StartCookDishTask. On success the bill is fetched again and a toast
     * is shown; on failure this callback does nothing.
     */
    private void startDish(List<BillDish> selectDishes) {
        String billNumber = mBillInfo.getBH();
        new StartCookDishTask(billNumber, selectDishes, this, success -> {
            if (success) {
                refreshBillDishList();
                AlertUtil.toast("起菜成功");
            }
        }).execute();
    }

    /**
     * 打折
     */
    private void onDiscountDishClicked(BillDish billDish) {
        AlertUtil.input(getExActivity(), billDish.getZWCM() + " - 打折", "", "请输入折扣率(0-100)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                (dialog, text) -> {
                    // -1 stands for "not parsed". Integer.parseInt accepts whole numbers only, so
                    // input such as "85.5" leaves -1 and falls into the range check's rejection.
                    int discountRate = -1;
                    try {
                        discountRate = Integer.parseInt(text);
                    } catch (Exception e) {
                        // 非数字输入按无效折扣率处理
                    }
                    DialogUtils.MakeNotCancelDialog(dialog);
                    // Accepts 0 through 100 inclusive. Out-of-range input shows a toast and leaves
                    // the dialog not cancelable.
                    if (discountRate > 100 || discountRate < 0) {
                        AlertUtil.toast("折扣率必须在0-100之间。");
                        return false;
                    }
                    DialogUtils.MakeCanCancelDialog(dialog);
                    // Copied to an effectively final local so the anonymous task can capture it.
                    int discountRateFinal = discountRate;
                    new HttpAsyncTask<Void, Void, String>(getExActivity()) {
                        @Override
                        protected HttpResult<String> doInBackground() {
                            // The dish is identified by getItemId rather than BH, unlike most
                            // single-dish requests here.
                            return HttpAccess.discountBillDish(mBillInfo.getBH(), discountRateFinal, billDish.getItemId());
                        }

                        @Override
                        protected void onSuccess(String data) {
                            AlertUtil.toast("操作成功");
                            TableGroupFragment.mRefreshTableStatus = true;
                            refreshBillDishList();
                        }

                        @Override
                        protected void onFailure(int code, String msg) {
                            AlertUtil.alert(getExActivity(), msg);
                        }
                    }.setProgressMsg("正在操作...", 500).execute();
                    return true;
                }, true, true);
    }

    /**
     * Unit index of the bill dish's unit in its dish ("0", "1" or "2"), as the present and
     * cancel-present requests take it; "0" when the dish or the unit is not found locally.
     */
    private static String unitIndexOf(BillDish billDish) {
        Dish dish = Dish.findByBH(billDish.getCPH());
        String unitIndex = dish == null ? null : dish.getUnitIndex(billDish.getDW());
        return unitIndex == null ? "0" : unitIndex;
    }

    /**
     * 取消赠送
     */
    private void onCancelPresentDishClicked(BillDish billDish) {
        // Asks for confirmation before the request. When the request goes through, the bill is
        // fetched again whatever the head says.
        alert("确定取消赠送" + billDish.getZWCM() + "吗？", (dialog, which) -> {
            new AsyncTask<Integer, Void, HttpResult<String>>() {
                @Override
                protected void onPreExecute() {
                    showProgressDialog("正在操作...");
                }

                @Override
                protected HttpResult<String> doInBackground(Integer... flag) {
                    return HttpAccess.cancelPresentDish(mBillInfo.getBH(), billDish.getBH(), unitIndexOf(billDish));
                }

                @Override
                protected void onPostExecute(HttpResult<String> httpResult) {
                    closeProgressDialog();
                    if (httpResult.isSuccess()) {
                        XMLHead head = XMLHead.parse(httpResult.getData());
                        alert(head.ResultMsg);
                        TableGroupFragment.mRefreshTableStatus = true;
                        refreshBillDishList();
                    } else {
                        alert(httpResult.getMsg());
                    }
                }
            }.execute(0);
        }, true);
    }

    /**
     * 结账
     */
    private void onPayBillItemClicked() {
        // After a successful payment, this screen finishes, and 500 ms later every other activity
        // except MainActivity and IOrderHomeActivity is finished.
        new PayBillInfoDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                .setBillInfo(mBillInfo)
                .setCallbackListener(new PayBillInfoDialog.CallbackListener() {
                    @Override
                    public void onPaySuccess(BillInfo billInfo) {
                        TableGroupFragment.mRefreshTableStatus = true;
                        ActivityAnimationSwitcherUtils.finish(getExActivity());
                        ExApplication.postDelayed(() -> ExitAppUtil.finishActivityWithout(MainActivity.class, IOrderHomeActivity.class), 500);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // On error, the table overview refresh is marked and this screen closes
                        // only after the user dismisses the message.
                        alert(errorMsg, (dialog, which) -> {
                            TableGroupFragment.mRefreshTableStatus = true;
                            ActivityAnimationSwitcherUtils.finish(getExActivity());
                        });
                    }
                })
                .show();
    }

    /**
     * 取消打折
     */
    private void onCancelDiscountItemClicked() {
        // Cancelling the discount is sent as an empty card number through the same request that
        // sets one.
        AlertUtil.alert(this, "确定要取消打折吗？", (dialog, which) -> {
            onSelectedDiscountCardNO("");
        }, true);
    }

    /**
     * 打折
     */
    private void onDiscountItemClicked() {
        new SelectDiscountCardDialog.Builder(getExActivity(), AlertDialog.resolveDialogTheme(getExActivity()))
                .setCallbackListener(new SelectDiscountCardDialog.CallbackListener() {
                    @Override
                    public void onConfirm(String discountCardNO) {
                        onSelectedDiscountCardNO(discountCardNO);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDeleteDiscount() {
                        onCancelDiscountItemClicked();
                    }
                })
                .show();
    }

    /**
     * Sets the card and then re-reads the bill in the same background task. mBillInfo is updated
     * in place with copyFrom only when setting succeeded and the re-read returned a successful
     * head with at least one bill.
     */
    private void onSelectedDiscountCardNO(String discountCardNO) {
        new AsyncTask<String, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("设置中...");
            }

            @Override
            protected HttpResult<String> doInBackground(String... cardNOs) {
                HttpResult<String> setDiscountResult = HttpAccess.setDiscountCard(mBillInfo.getBH(), cardNOs[0]);
                if (setDiscountResult.isSuccess()) {
                    HttpResult<String> getBillInfoResult = HttpAccess.getBillInfoByBillNO(mBillInfo.getBH());
                    XMLHead head = XMLHead.parse(getBillInfoResult.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> billInfoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        if (billInfoList.size() > 0) {
                            mBillInfo.copyFrom(billInfoList.get(0));
                        }
                    }
                }
                return setDiscountResult;
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                closeProgressDialog();
                // refreshUI runs as soon as the set request went through, even when its head
                // reports failure; the message is alerted in both cases.
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    TableGroupFragment.mRefreshTableStatus = true;
                    refreshUI();
                    if (head.isSuccess()) {
                        alert(head.ResultMsg);
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(httpResult.getMsg());
                }
            }
        }.execute(discountCardNO);
    }

    /**
     * 赠送
     */
    private void onPresentDishClicked(BillDish billDish, List<String> reasons) {
        // When reasons is null, the gift reasons are loaded first and the method calls itself
        // again with them, so the dialog is built only once a list is available.
        if (reasons == null) {
            GiftDishReasons.load(reasons1 -> onPresentDishClicked(billDish, reasons1));
        } else {
            View view = View.inflate(getExActivity(), R.layout.iorder_bill_info_present_dish, null);
            EditText edit = view.findViewById(R.id.edit);
            // Holds the chosen reason position so the adapter and the confirm button both read and
            // write it. -1 means no reason chosen.
            AtomicInteger mSelectPosition = new AtomicInteger(-1);
            BaseAdapter mReasonAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return reasons.size();
                }

                @Override
                public Object getItem(int position) {
                    return reasons.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Views are recycled through their tag. Each click stores the position and
                    // redraws the grid, so only the stored position shows as checked.
                    ReasonHolder holder;
                    if (convertView == null) {
                        convertView = View.inflate(getExActivity(), R.layout.layout_item_reason, null);
                        holder = new ReasonHolder();
                        convertView.setTag(holder);
                        holder.mRadioButton = convertView.findViewById(R.id.tv_reason);
                    }
                    holder = (ReasonHolder) convertView.getTag();
                    RadioButton r = holder.mRadioButton;
                    if (mSelectPosition.get() == position) {
                        r.setChecked(true);
                    } else {
                        r.setChecked(false);
                    }
                    r.setText(reasons.get(position));
                    final int p = position;
                    r.setOnClickListener(v -> {
                        mSelectPosition.set(p);
                        notifyDataSetChanged();
                    });
                    return convertView;
                }
            };
            GridView gvReason = (GridView) view.findViewById(R.id.gv_reason);

            // With no reasons the grid is hidden, and the gift is sent with an empty reason.
            if (reasons.isEmpty()) {
                gvReason.setVisibility(View.GONE);
            } else {
                gvReason.setAdapter(mReasonAdapter);
                gvReason.setVisibility(View.VISIBLE);
            }

            // The hint is the ordered quantity, and an empty field falls back to it. With DCS 2,
            // confirming without typing presents 2.
            String dcs = BigDecimalDisplay.toString(billDish.getDCS());
            edit.setHint(dcs);
            SoftInputHandler.requestFocusAndShow(edit, 300);
            AlertDialog.createBuilder(getExActivity())
                    .setTitle(billDish.getZWCM() + "赠菜")
                    .setView(view)
                    .setPositiveButton("确定", (dialog, which) -> {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        BigDecimal quantity;
                        try {
                            String quantityStr = edit.getText().toString();
                            if (StringUtil.isEmpty(quantityStr))
                                quantityStr = edit.getHint().toString();
                            quantity = new BigDecimal(quantityStr);
                        } catch (NumberFormatException e) {
                            alert("赠菜数量输入错误");
                            return;
                        }
                        // The quantity must be above zero. It is not checked against the ordered
                        // quantity here.
                        if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
                            alert("赠菜数量必须大于0");
                            return;
                        }
                        String giftReason;
                        if (mSelectPosition.get() != -1) {
                            giftReason = reasons.get(mSelectPosition.get());
                        } else {
                            giftReason = "";
                        }
                        // The dialog closes before the request starts, so a server failure shows
                        // an alert with the dialog already gone.
                        DialogUtils.Cancel(dialog);
                        new AsyncTask<BigDecimal, Void, HttpResult<String>>() {
                            @Override
                            protected void onPreExecute() {
                                showProgressDialog("正在操作...");
                            }

                            @Override
                            protected HttpResult<String> doInBackground(BigDecimal... params) {
                                return HttpAccess.presentDish(mBillInfo.getBH(), billDish.getBH(), unitIndexOf(billDish), BigDecimalDisplay.toString(params[0]), giftReason);
                            }

                            @Override
                            protected void onPostExecute(HttpResult<String> httpResult) {
                                closeProgressDialog();
                                if (httpResult.isSuccess()) {
                                    XMLHead head = XMLHead.parse(httpResult.getData());
                                    alert(head.ResultMsg);
                                    TableGroupFragment.mRefreshTableStatus = true;
                                    refreshBillDishList();
                                } else {
                                    alert(httpResult.getMsg());
                                }
                            }
                        }.execute(quantity);
                    })
                    .setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * 其他
     */
    private void onOtherBtnClicked() {
        // Each callback of the options dialog maps to a handler in this class. Callbacks that
        // receive the options dialog pass it on so the batch screens can close it.
        String title = getBillTitle("其他操作");
        new BillOtherOptionDialog.Builder(this)
                //设置标题
                .setTitle(title)
                .setBillInfo(mBillInfo)
                .setDishTable(mDishTable)
                .hasWaitCallDish(hasWaitCallDish)
                .setOptionCallBack(new BillOptionsInterface() {
                    @Override
                    public void changeTable() {
                        onChangeTableBtnClicked();
                    }

                    @Override
                    public void mergeTable() {
                        onUnionTableBtnClicked();
                    }

                    @Override
                    public void connectTable() {
                        onConnectTableBtnClicked();
                    }

                    @Override
                    public void addTable() {
                        onAddTableBtnClicked();
                    }

                    @Override
                    public void modifyBill() {
                        onModifyTableBtnClicked();
                    }

                    @Override
                    public void cancelBill() {
                        onDropBillBtnClicked();
                    }

                    @Override
                    public void bindMember() {
                        onBindMemberBtnClicked();
                    }

                    @Override
                    public void memberInfo() {
                        onMemberInfoClick();
                    }

                    @Override
                    public void customerRecord() {
                        onConsumerTypesClicked();
                    }

                    @Override
                    public void printBillDesk() {
                        onPrintDeskTableBtnClicked();
                    }

                    @Override
                    public void urgeBill(Dialog dialog) {
                        onUrgeBillDishesClick(dialog);
                    }

                    @Override
                    public void signDishes(Dialog dialog) {
                        onSignManyDishesClick(dialog);
                    }

                    @Override
                    public void startDishes(Dialog dialog) {
                        onStartDishClicked(dialog);
                    }

                    @Override
                    public void stopCookDish(Dialog dialog) {
                        onStopCookDish(dialog);
                    }

                    @Override
                    public void checkOut() {
                        onPayBillItemClicked();
                    }

                    @Override
                    public void oneYardPay() {
                        onUnifiedPayClick();
                    }

                    @Override
                    public void discountBill() {
                        onDiscountItemClicked();
                    }

                    @Override
                    public void useCoupon() {
                        onUseCouponClicked();
                    }

                    @Override
                    public void cancelCoupons() {
                        onCancelUseCouponClicked();
                    }

                    @Override
                    public void backDishes(Dialog dialog) {
                        onBackDishesClicked(dialog);
                    }

                    @Override
                    public void giftDishes(Dialog dialog) {
                        onGiftDishesClicked(dialog, null);
                    }

                    public void cancelDiscount() {
                        onCancelDiscountItemClicked();
                    }
                })
                //显示dialog
                .build().show();
    }

    /**
     * Joins the table name and the bill's DTH, then " - " and the given text, so a table named T
     * with DTH "A" gives "TA - " followed by the text.
     */
    private String getBillTitle(String title) {
        return mOpenBillInfo.getTableName() + mBillInfo.getDTH() + " - " + title;
    }

    /**
     * Sends a cook-flag operation for the listed dish ids, or a null list for the whole bill. The
     * batch callers here use "3" for hasten, "2" for start and "1" for pause. On success the bill
     * is fetched again.
     */
    private void updateBillDishCookFlag(String bh, String operation, List<String> dishBhList) {
        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.updateCookFlagBillDishes(bh, operation, dishBhList);
            }

            @Override
            protected void onSuccess(String data) {
                AlertUtil.toast("操作成功");
                refreshBillDishList();
            }

            @Override
            protected void onFailure(int code, String msg) {
                AlertUtil.alert(getExActivity(), msg);
            }
        }.setProgressMsg("正在操作...", 500).execute();
    }

    /**
     * Returns null when the user chose the whole bill, and otherwise the item ids of the chosen
     * dishes in selection order.
     */
    private static List<String> getOperationBillDishIdList(boolean isAll, List<DishListItem> dishList) {
        List<String> billDishBhList = null;
        if (!isAll) {
            billDishBhList = new ArrayList<>();
            for (DishListItem item : dishList) {
                billDishBhList.add(item.getItemId());
            }
        }
        return billDishBhList;
    }

    /**
     * Candidates are rows not waiting to be called. Choosing the whole bill sends a null id list.
     */
    private void onUrgeBillDishesClick(Dialog optionDialog) {
        SelectDishDialog.
                newBuilder(this).
                setSelectDishes(filterBatOperation(mBillDishList, item -> !item.isWaitCall())).
                setTitle("批量催菜").
                setSelectAllDishBtnText("整单催菜").
                setSelectedCallback((isAll, selectDishes) -> {
                    List<String> billDishBhList = getOperationBillDishIdList(isAll, selectDishes);
                    updateBillDishCookFlag(mOpenBillInfo.getBillNO(), "3", billDishBhList);
                }).show(optionDialog);
    }

    /**
     * Candidates must not be waiting and must be signable. The whole-bill choice is passed on as
     * an empty list instead of null.
     */
    private void onSignManyDishesClick(Dialog optionDialog) {
        SelectDishDialog.
                newBuilder(this).
                setSelectDishes(filterBatOperation(mBillDishList, item -> !item.isWaitCall() && item.canSign())).
                setTitle("批量勾挑").
                setSelectAllDishBtnText("整单勾挑").
                setSelectedCallback((isAll, selectDishes) ->
                        batchSignDish(isAll ? new ArrayList<>() : selectDishes)).show(optionDialog);
    }

    /**
     * Candidates are only rows waiting to be called, so a bill without such rows offers an empty
     * list.
     */
    private void onStartDishClicked(Dialog optionDialog) {
        SelectDishDialog.
                newBuilder(this).
                setSelectDishes(filterBatOperation(mBillDishList, item -> item.isWaitCall())).
                setTitle("批量起菜").setSelectAllDishBtnText("整单起菜").setSelectedCallback((isAll, selectDishes) -> {
            List<String> billDishBhList = getOperationBillDishIdList(isAll, selectDishes);
            updateBillDishCookFlag(mOpenBillInfo.getBillNO(), "2", billDishBhList);
        }).show(optionDialog);
    }

    /**
     * Candidates are rows neither waiting to be called nor already signed.
     */
    private void onStopCookDish(Dialog optionDialog) {
        SelectDishDialog.
                newBuilder(this).
                setSelectDishes(filterBatOperation(mBillDishList, item -> !item.isWaitCall() && !item.isSigned())).
                setTitle("暂停上菜").setSelectAllDishBtnText("整单暂停").setSelectedCallback((isAll, selectDishes) -> {
            List<String> billDishBhList = getOperationBillDishIdList(isAll, selectDishes);
            updateBillDishCookFlag(mOpenBillInfo.getBillNO(), "1", billDishBhList);
        }).show(optionDialog);
    }

    /**
     * Each selected item is cast to BillDish, so the dialog must return the BillDish rows it was
     * given.
     */
    private void batchSignDish(List<DishListItem> selectDishes) {
        List<BillDish> filterBillDishList = new ArrayList<>();
        for (DishListItem item : selectDishes) {
            filterBillDishList.add((BillDish) item);
        }
        String billNumber = mBillInfo.getBH();
        new BatchSignDishTask(billNumber, filterBillDishList, this, success -> {
            if (success) {
                refreshBillDishList();
                AlertUtil.toast("勾挑成功");
            }
        }).execute();
    }

    /**
     * Looks for the payment whose BH matches the unified-pay code. When the online payment
     * callback runs, the bill is fetched again, and a balance YSJE of exactly zero leads straight
     * to checkout.
     */
    private void onUnifiedPayClick() {
        List<Payment> allPayments = DishListDataHandler.getPaymentList();
        // new BigDecimal throws if YSJE is not numeric, before any payment lookup.
        BigDecimal amount = new BigDecimal(mBillInfo.getYSJE());
        Payment unifiedPayment = null;
        for (Payment payment : allPayments) {
            if (Payment.UNIFIED_PAY_2dCODE.getBh().equals(payment.getBh())) {
                unifiedPayment = payment;
                break;
            }
        }
        if (unifiedPayment == null) {
            AlertUtil.alert(this, "一码付不支持");
        } else {
            PayOnlineHandler.unifiedPay(this, mBillInfo.BH, amount, qrCode -> new GetBillInfoTask(getExActivity(), mBillInfo.BH,
                    billInfo -> {
                        if (billInfo != null) {
                            // The fetched bill replaces mBillInfo, but the list and totals are not
                            // redrawn here.
                            mBillInfo = billInfo;
                            if (billInfo.getYSJEDecimal().compareTo(BigDecimal.ZERO) == 0) {
                                checkOut();
                            }
                        }
                    }).setProgressMsg("刷新中...").execute());
        }
    }

    /**
     * The callback string starts with "success:" or, otherwise, is treated as starting with
     * "failure:". That prefix is cut off before showing, so "success:done" gives the toast "done".
     */
    private void checkOut() {
        UtilPayBillCheckout.checkout(this, mBillInfo.getBH(), false, s -> {
            if (s.startsWith("success:")) {
                AlertUtil.toast(s.substring("success:".length()));
                TableGroupFragment.mRefreshTableStatus = true;
                ActivityAnimationSwitcherUtils.finish(getExActivity());
                ExApplication.postDelayed(() -> ExitAppUtil.finishActivityWithout(MainActivity.class, IOrderHomeActivity.class), 500);
            } else {
                AlertUtil.alert(getExActivity(), s.substring("failure:".length()));
            }
        });
    }

    private void onMemberInfoClick() {
        if (StringUtil.isNotEmpty(mBillInfo.getKHBH())) {
            MemberInfoActivity.into(this, mBillInfo.getKHBH());
        }
    }

    private void onConsumerTypesClicked() {
        // Loads the bill's consumer breakdown. GetBillConsumerTask opens the edit dialog when it
        // finishes.
        new GetBillConsumerTask().execute(mBillInfo.BH);
    }

    /**
     * Builds zero-count entries from the comma-separated system setting. A value with no comma,
     * even one type, yields an empty list. For example, "a,b" gives two entries with count 0.
     */
    private List<BillConsumer> getDefaultConsumers() {
        List<BillConsumer> list = new ArrayList<>();
        SystemParam sysParam = SystemParamLoader.read();
        String consumerTypes = sysParam.getConsumerTypes();
        if (consumerTypes != null && consumerTypes.contains(",")) {
            String[] types = consumerTypes.split(",");
            for (int i = 0; i < types.length; i++) {
                BillConsumer consumer = new BillConsumer();
                consumer.setType(types[i]);
                consumer.setCount(0);
                list.add(consumer);
            }
        }
        return list;
    }

    private void onUseCouponClicked() {
        new UseCouponDialog.Builder(this)
                .setConfirmListener((couponNumber, useCount, account) -> new UseCouponTask().execute(mBillInfo.BH, couponNumber, account, useCount))
                .show();
    }

    private class UseCouponTask extends AsyncTask<String, Void, HttpResult<String>> {
        @Override
        protected void onPreExecute() {
            showProgressDialog("正在使用优惠券...");
        }

        @Override
        protected HttpResult<String> doInBackground(String... strings) {
            // An empty use count is sent as null. A non-numeric one makes Integer.valueOf throw on
            // the background thread.
            Integer useCount = null;
            if (StringUtil.isNotEmpty(strings[3])) {
                useCount = Integer.valueOf(strings[3]);
            }
            return HttpAccess.useCoupon(strings[0], strings[1], strings[2], useCount);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    onUseCouponSuccess("使用优惠券成功");
                } else {
                    alert(head.getResultMsg());
                }
            } else {
                alert(result.getMsg());
            }
        }
    }

    /**
     * The callback runs only when the refreshed dish list is non-empty, so the paid list and the
     * message appear only in that case.
     */
    private void onUseCouponSuccess(String msg) {
        refreshBillDishList(jsonResult -> {
            showBillPayments();
            if (StringUtil.isNotEmpty(msg)) {
                alert(msg);
            }
        });
    }

    private class CancelUseCouponTask extends AsyncTask<String, Void, HttpResult<String>> {
        @Override
        protected void onPreExecute() {
            showProgressDialog("正在取消使用优惠券...");
        }

        @Override
        protected HttpResult<String> doInBackground(String... strings) {
            String billNo = strings[0];
            String account = strings[1];
            return HttpAccess.cancelUseCoupon(billNo, account);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    // On success the server's message is alerted, and then the bill is fetched
                    // again with an empty message so no second alert follows.
                    alert(head.getResultMsg());
                    onUseCouponSuccess("");
                } else {
                    alert(head.getResultMsg());
                }
            } else {
                alert(result.getMsg());
            }
        }
    }

    /**
     * Lists one entry per coupon type in enum order, and the chosen index maps back to the same
     * array.
     */
    private void onCancelUseCouponClicked() {
        ThirdCouponType[] thirdCouponTypes = ThirdCouponType.values();

        List<String> items = new ArrayList<>();
        for (ThirdCouponType value : thirdCouponTypes) {
            items.add(value.getLabel() + "优惠券");
        }

        AlertUtil.selectItem(this, "请选择优惠券种类",
                items.toArray(new String[]{}),
                (dialog, which) -> {
                    ThirdCouponType selected = thirdCouponTypes[which];
                    // For YPT, cancelling runs only when the bill's YPTYHQ flag is "1", and it
                    // sends a null account. Other types always send their own account.
                    if (selected == ThirdCouponType.YPT) {
                        String ypt = mBillInfo.getYPTYHQ();
                        if (ypt != null && ypt.equals("1")) {
                            new CancelUseCouponTask().execute(mBillInfo.getBH(), null);
                        } else {
                            AlertUtil.toast("账单未使用优惠券。");
                        }
                    } else {
                        new CancelUseCouponTask().execute(mBillInfo.getBH(), selected.getAccount());
                    }
                });
    }

    private void onBackDishesClicked(Dialog optionDialog) {
        // Return reasons come from the local database by name, so the list can be empty.
        List<BackReason> backReasonList = DBInterface.readAll(BackReason.class);
        List<String> selectReasons = new ArrayList<>();
        for (BackReason backReason : backReasonList) {
            selectReasons.add(backReason.getMc());
        }
        // Candidates are types other than "00" with a non-null gift quantity of zero or less, the
        // same rule as the single-dish return entry.
        List<BillDish> listBillDish = filterBatOperation(mBillDishList, (item) -> {
            BigDecimal quantity = item.getSCS();
            return !"00".equals(item.getLXBH()) && quantity != null && quantity.compareTo(BigDecimal.ZERO) <= 0;
        });
        if (listBillDish.isEmpty()) {
            AlertUtil.toast("当前账单无可退菜品");
        } else {
            // The options dialog is closed only when there is something to return.
            DialogUtils.cancel(optionDialog);
            new SelectDishBackGiftDialog.Builder(getExActivity())
                    .setTitle(getBillTitle("批量退菜"))
                    .setHeadCountLabel("退菜数量")
                    .setSelectAllBtnText("退全部")
                    .setToBroken(true, false)
                    .setBillDishes(listBillDish)
                    .setSelectReasons(selectReasons)
                    .setCallback((dialog, selectedItems, reason, toBroken) -> {
                        List<BackGiftBillDishItem> backGiftBills = new ArrayList<>();
                        for (SelectDishBackGiftDialog.SelectedItem item : selectedItems) {
                            // Each selected row is sent as its item id and the chosen count. The
                            // third argument is always null here.
                            backGiftBills.add(new BackGiftBillDishItem(item.getDish().getItemId(), item.getCount(), null));
                        }
                        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
                            @Override
                            protected HttpResult<String> doInBackground() {
                                return HttpAccess.returnBillDishes(mBillInfo.getBH(), toBroken, reason, backGiftBills);
                            }

                            @Override
                            protected void onSuccess(String data) {
                                DialogUtils.cancel(dialog);
                                AlertUtil.toast("退菜成功");
                                TableGroupFragment.mRefreshTableStatus = true;
                                refreshBillDishList();
                            }

                            @Override
                            protected void onFailure(int code, String msg) {
                                AlertUtil.alert(getExActivity(), msg);
                            }
                        }.setProgressMsg("正在退菜...", 500).execute();
                    })
                    .show();
        }
    }

    /**
     * Gift reasons load first when reasons is null, as in onPresentDishClicked. Candidates are
     * rows with a positive ordered quantity, and choosing all is not offered.
     */
    private void onGiftDishesClicked(Dialog optionDialog, List<String> reasons) {
        if (reasons == null) {
            GiftDishReasons.load(reasons1 -> onGiftDishesClicked(optionDialog, reasons1));
        } else {
            List<BillDish> listBillDish = filterBatOperation(mBillDishList, item -> {
                BigDecimal quantity = item.getDCS();
                return quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0;
            });
            if (listBillDish.isEmpty()) {
                AlertUtil.toast("当前账单无可赠送菜品");
            } else {
                DialogUtils.cancel(optionDialog);
                new SelectDishBackGiftDialog.Builder(getExActivity())
                        .setTitle(getBillTitle("批量赠菜"))
                        .setHeadCountLabel("赠菜数量")
                        .setSelectAllBtnShow(false)
                        .setToBroken(false, false)
                        .setBillDishes(listBillDish)
                        .setSelectReasons(reasons)
                        .setCallback((dialog, selectedItems, reason, toBroken) -> {
                            List<BackGiftBillDishItem> presentBills = new ArrayList<>();
                            for (SelectDishBackGiftDialog.SelectedItem item : selectedItems) {
                                presentBills.add(new BackGiftBillDishItem(item.getDish().getItemId(), item.getCount(), null));
                            }

                            new HttpAsyncTask<Void, Void, String>(getExActivity()) {
                                @Override
                                protected HttpResult<String> doInBackground() {
                                    return HttpAccess.presentBillDishes(mBillInfo.getBH(), reason, presentBills);
                                }

                                @Override
                                protected void onSuccess(String data) {
                                    DialogUtils.cancel(dialog);
                                    AlertUtil.toast("赠菜成功");
                                    TableGroupFragment.mRefreshTableStatus = true;
                                    refreshBillDishList();
                                }

                                @Override
                                protected void onFailure(int code, String msg) {
                                    AlertUtil.alert(getExActivity(), msg);
                                }
                            }.setProgressMsg("正在赠菜...", 500).execute();
                        })
                        .show();
            }
        }
    }

    /**
     * 绑定会员
     */
    private void onBindMemberBtnClicked() {
        // Opens member search without the bind button or amount input. A successful bind goes
        // through MemberCardPayHandler and then onBindSuccess.
        new SelectVipCustomerDialog.Builder(getExActivity(), R.style.Theme_CPFF_Light_Dialog)
                .setTitleText("绑定会员")
                .setConfirmBtnText("确定")
                .setShowBindBtn(false)
                .setShowInputAmount(false)
                .setCallback(new SelectVipCustomerDialog.InputCallback() {
                    @Override
                    public void callback(SelectVipCustomerDialog dialog, VipCustomer vipCustomer, String pwd) {
                        MemberCardPayHandler.onBindMemberSelected(getExActivity(), dialog, mBillInfo.getBH(), vipCustomer, s -> onBindSuccess(mOpenBillInfo));
                    }

                    // The argument is not read. The bill is fetched again by number, and copyFrom
                    // updates mBillInfo in place so the member button appears through refreshUI.
                    public void onBindSuccess(OpenBillInfo openBillInfo) {
                        AlertUtil.toast("添加会员成功");
                        new AsyncTask<Void, Void, HttpResult<String>>() {
                            @Override
                            protected void onPreExecute() {
                                showProgressDialog("正在操作...");
                            }

                            @Override
                            protected HttpResult<String> doInBackground(Void... params) {
                                return HttpAccess.getBillInfoByBillNO(mBillInfo.getBH());
                            }

                            @Override
                            protected void onPostExecute(HttpResult<String> result) {
                                closeProgressDialog();
                                if (result.isSuccess()) {
                                    XMLHead head = XMLHead.parse(result.getData());
                                    if (head.isSuccess()) {
                                        List<BillInfo> list = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                                        if (list.size() > 0) {
                                            mBillInfo.copyFrom(list.get(0));
                                        }
                                        refreshUI();
                                    }
                                }
                            }
                        }.execute();
                    }

                    public void onPayInput(String phone, String payCode, BigDecimal amount) {

                    }
                }).show();
    }

    private void onPreSettleBtnClicked() {
        // A bill already pre-settled goes straight to the pre-settle request, which toggles it
        // back; the button label shows the cancel text in that state.
        if (mBillInfo.isSFYJ()) {
            printPreSettleTicket();
        } else {
            boolean isOpenChangeRsDialog = ParamSettingFragment.pre_settle_show_change_rs_dialog();
            if (isOpenChangeRsDialog) {
                // A callback result of "0" prints right away. Any other result refetches first and
                // prints inside that refresh's callback, which runs only when the refreshed dish
                // list is non-empty.
                IorderBillInfoModifyHandler.execute(this, mBillInfo, test -> {
                    if ("0".equals(test)) {
                        printPreSettleTicket();
                    } else {
                        refreshBillDishList(jsonResult -> printPreSettleTicket());
                    }
                });
            } else {
                printPreSettleTicket();
            }
        }
    }

    /**
     * Sends the pre-settle request for the current bill number. On success, the local bill ticket
     * is printed only if the bill was not yet pre-settled, and then the bill is fetched again to
     * pick up the new state.
     */
    private void printPreSettleTicket() {
        new AsyncTask<String, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog("正在预结中...");
            }

            @Override
            protected HttpResult<String> doInBackground(String... params) {
                return HttpAccess.printYjd(params[0]);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                closeProgressDialog();
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        if (!mBillInfo.isSFYJ()) {
                            LocalPrintTicketUtil.print(getExActivity(), PrintTicketType.BILL, mBillInfo.getBH());
                        }
                        TableGroupFragment.mRefreshTableStatus = true;
                        refreshBillDishList();
                    } else {
                        alert(head.ResultMsg);
                    }
                } else {
                    alert(result.getMsg());
                }
            }
        }.execute(mBillInfo.getBH());
    }

    private void onTakeDishBtnClicked() {
        // Adding dishes is blocked for a pre-settled bill.
        if (!mBillInfo.isSFYJ()) {
            SelectBillDishActivity.into(getExActivity(), getOpenBillInfo(), false);
        } else {
            alert("已经预结，不能点菜");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes through the animation helper, so it matches the top bar's back
        // button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            ActivityAnimationSwitcherUtils.finish(getExActivity());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the DCS of every row in mBillDishList, including header rows. The list field is never
     * null in this class, so the null branch returns zero only in theory.
     */
    public BigDecimal getDishCount() {
        BigDecimal count = BigDecimal.ZERO;
        if (mBillDishList == null) {
            return count;
        }
        for (BillDish bd : mBillDishList) {
            count = count.add(bd.getDCS());
        }
        return count;
    }

    /**
     * Pairs an action key with its label and acts as a CharSequence by delegating every method to
     * the label, so it can be passed wherever display text is expected.
     */
    public static class ActionItem implements CharSequence {

        String key;
        String text;

        public ActionItem(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(int index) {
            return text.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.substring(start, end);
        }
    }


    /**
     * View fields filled by ViewHolderUtils in onCreate. ll_coupon_payments holds the paid list
     * built by showBillPayments.
     */
    public static class Holder implements ViewHolder {
        private TextView bill_total_amount;
        private TextView tv_vip_price;
        private TextView bill_should_pay_amount;
        private ListView bill_dish_list;
        private TextView take_dish_btn;
        private TextView pay_bill_btn;
        private TextView pre_settle_btn;
        private TextView change_table_btn;
        private TextView union_table_btn;
        private TextView drop_bill_btn;
        private TextView print_desk_table_btn;
        private TextView modify_table_btn;
        private LinearLayout ll_coupon_payments;
        private View pre_status;
        private TextView other_btn;


    }

    /**
     * Views of the weight confirmation dialog. container_amount starts hidden and is shown for
     * pay-by-weight dishes.
     */
    public static class ConfirmWeightViewHolder implements ViewHolder {
        public EditText edit_weight;
        public EditText edit_amount;
        public View container_weight;
        public View container_amount;
    }

    public static class ModifyDishPriceQuantityHolder implements ViewHolder {
        public EditText edit_count;
        public EditText edit_price;
    }

    /**
     * Rebuilds the paid list from scratch on each call: a title line, then one row per entry of
     * the bill's DCSYLB with its name KMMC and amount JFJE. The container is hidden when there are
     * no payments.
     */
    private void showBillPayments() {
        // Returns early when views were never bound, as on the onCreate path that alerts and
        // finishes.
        if (mHolder == null || mHolder.ll_coupon_payments == null) {
            return;
        }

        mHolder.ll_coupon_payments.removeAllViews();

        if (mBillInfo == null) {
            return;
        }

        List<BillInfoPaid> payments = mBillInfo.getDCSYLB();
        if (payments != null && !payments.isEmpty()) {
            mHolder.ll_coupon_payments.setVisibility(View.VISIBLE);
            {
                TextView textView = new TextView(this);
                textView.setText("已付列表");
                textView.setTextColor(Color.BLACK);
                mHolder.ll_coupon_payments.addView(textView);
            }
            for (int i = 0; i < payments.size(); i++) {
                BillInfoPaid payment = payments.get(i);

                RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_coupon_payment, null);
                TextView tvPaymentName = view.findViewById(R.id.tv_payment_name);
                TextView tvPaymentAmount = view.findViewById(R.id.tv_payment_amount);

                tvPaymentName.setText(payment.KMMC + "付款");
                tvPaymentAmount.setText(payment.JFJE + "元");

                mHolder.ll_coupon_payments.addView(view);
            }
        } else {
            mHolder.ll_coupon_payments.setVisibility(View.GONE);
        }

    }

    /**
     * Tag object for recycled reason cells, so getView finds the radio button without another
     * lookup.
     */
    private static class ReasonHolder {
        private RadioButton mRadioButton;
    }

    /**
     * Falls back to the default consumer types when the response fails, is empty or cannot be
     * parsed. If even the defaults are empty, an alert is shown and no dialog opens.
     */
    public class GetBillConsumerTask extends AsyncTask<String, Void, HttpResult<String>> {
        @Override
        protected void onPreExecute() {
            showProgressDialog("加载中...");
        }

        @Override
        protected HttpResult<String> doInBackground(String... strings) {
            return HttpAccess.getBillConsumer(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                List<BillConsumer> consumerList;
                if (head.isSuccess()) {
                    try {
                        consumerList = XPathUtils.formatList(BillConsumer.class, head.getNodeList("consumers"));
                        if (consumerList == null || consumerList.isEmpty()) {
                            consumerList = getDefaultConsumers();
                        }
                    } catch (Exception e) {
                        consumerList = getDefaultConsumers();
                    }
                } else {
                    consumerList = getDefaultConsumers();
                }
                if (consumerList.isEmpty()) {
                    AlertUtil.alert(getExActivity(), "请先设置客户画像分类");
                    return;
                }
                // The bill's head count RS caps the dialog's total. Integer.valueOf throws if RS
                // is not a whole number.
                int maxPeopleCount = Integer.valueOf(mBillInfo.RS);
                new ConsumerTypesDialog.Builder(getExActivity())
                        .setConsumers(consumerList)
                        .setMaxPeopleCount(maxPeopleCount)
                        .setCancelable(true)
                        .setCallbackListener((dialog, consumers) -> {
                            DialogUtils.cancel(dialog);
                            // The dialog is closed before submitting, and the edited consumer list
                            // is sent for the bill number read at that moment.
                            new SetConsumerTask(mBillInfo.BH, consumers).execute();
                        }).show();
            } else {
                alert(result.getMsg());
            }
        }
    }

    /**
     * Captures the bill number and consumer list at construction, so later changes to mBillInfo do
     * not affect a task already created.
     */
    private class SetConsumerTask extends AsyncTask<Void, Void, HttpResult<String>> {

        private String billNumber;
        private List<BillConsumer> consumers;

        public SetConsumerTask(String billNumber, List<BillConsumer> consumers) {
            this.billNumber = billNumber;
            this.consumers = consumers;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog("正在提交...");
        }

        @Override
        protected HttpResult<String> doInBackground(Void... voids) {
            return HttpAccess.setBillConsumer(billNumber, consumers);
        }

        @Override
        protected void onPostExecute(HttpResult<String> result) {
            closeProgressDialog();
            if (result.isSuccess()) {
                XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                if (head.isSuccess()) {
                    toastString(head.getResultMsg());
                } else {
                    alert(head.getResultMsg());
                }
            } else {
                alert(result.getMsg());
            }
        }
    }

}
