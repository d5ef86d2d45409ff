/*
 * Runs the self-service ordering screen for one open bill, with an optional member (VIP) customer
 * passed in through into(). The left ListView shows mList, which onTakeDishInfoListChanged
 * rebuilds from the dishes already on the server bill (mBillDishs) followed by the locally pending
 * TakeDishInfo items kept by TakeDishManager. The right area holds three mode handlers (buy,
 * search, dish number), and switchToModeHandler swaps between them through mMainModeHolder. A
 * self-reposting runnable polls the bill every 10 s and closes the screen when the bill is gone or
 * ready for checkout. Settings from CpffSettingFragment and the asynchronously loaded SystemParam
 * decide which call-service, checkout and wait-flag buttons appear.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSettingBtnShowEvent;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.adapter.CpffSelfServiceLeftListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.adapter.OnSelectDishListener;
import com.telnevex.iorder.ui.fragment.CpffDishNoSelectFragment;
import com.telnevex.iorder.ui.fragment.CpffDishSalePlusFragment;
import com.telnevex.iorder.ui.fragment.CpffDishSaleSearchFragment;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.fragment.FragmentActionListener;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceBalance;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceNormal;
import com.telnevex.iorder.ui.handler.CpffSelfServiceNormalNotifyConfirmHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.TextFontSizeUtil;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.utils.XPathUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CpffSelfServiceActivity extends CpffExActivity {
    /**
     * onResume reloads the bill dish list while this is true; each successful load resets it to
     * false. Because it is static, it is shared by every instance of this screen.
     */
    public static boolean refreshBillList = false;

    /**
     * Stores the bill as a Parcelable under "bill" and the customer as a Serializable under "vip",
     * the same keys onCreate reads back. The customer may be null, which refreshUI and
     * checkBalance treat as "no member".
     */
    public static void into(ExActivity activity, VipCustomer vipCustomer, OpenBillInfo bill) {
        Intent intent = new Intent();
        intent.putExtra("bill", bill);
        intent.putExtra("vip", vipCustomer);
        intent.setClass(activity, CpffSelfServiceActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    private Holder mHolder;
    private LeftFooterHolder mLeftFooterHolder;
    private CpffSelfServiceLeftListAdapter mMainLeftListAdapter;
    /**
     * The adapter is built around mList itself, so both lists are cleared and refilled in place
     * and never reassigned.
     */
    private List<BillDish> mBillDishs = new ArrayList<>();
    private List<DishListItem> mList = new ArrayList<>();

    /**
     * Becomes true only when a tea mode is active and the stored take-dish method is "dish_no";
     * refreshUI recomputes it each time it runs.
     */
    private boolean isTeaModeTakeDishNo = false;
    private boolean isSelfServiceTeaMode = false;
    /**
     * Records that showCheckoutBtn ran before mSystemParam arrived, so the loader callback can run
     * it again once the QR-pay setting is known.
     */
    private boolean mCalledShowCheckoutBtn = false;
    /**
     * Stays null until SystemParamLoader calls back with a result; the call-service button and the
     * QR checkout choice both depend on it.
     */
    private SystemParam mSystemParam;

    private OpenBillInfo mOpenBillInfo;
    private VipCustomer mVipCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpff_self_service);

        // The bill extra is required: its tableName and bill number are read below without a null
        // check.
        mOpenBillInfo = getIntent().getParcelableExtra("bill");
        mVipCustomer = (VipCustomer) getIntent().getSerializableExtra("vip");

        // Each Holder field marked @VInjectClick has a matching on_<field>_click method in this
        // class, for example return_btn and on_return_btn_click.
        mHolder = InjectHandler.init(this, Holder.class);

        mMainLeftListAdapter = new CpffSelfServiceLeftListAdapter(this, mHolder.bill_dish_list, mList);

        // The footer is added before setAdapter, which ListView required on platform versions
        // before API 19.
        mHolder.bill_dish_list.setFooterDividersEnabled(true);
        {
            View v = View.inflate(this, R.layout.cpff_self_service_left_footer_view, null);
            mLeftFooterHolder = InjectHandler.init(this, v, LeftFooterHolder.class);
            mHolder.bill_dish_list.addFooterView(v);
        }
        mHolder.bill_dish_list.setAdapter(mMainLeftListAdapter);
        mHolder.sale_list_fragment.setOnSelectProductListener(mOnSelectProductListener);
        mHolder.sale_list_fragment.setOpenBillInfo(mOpenBillInfo);
        mMainLeftListAdapter.setOnItemClickListener(onLeftItemClickListener);
        // The handlers and mMainModeHolder have to exist before refreshUI, because refreshUI calls
        // switchToModeHandler, which reads mMainModeHolder.handler.
        mBuyModeHandler = new CpffSelfServiceBuyModeHandler(this);
        mSearchModeHandler = new CpffSelfServiceSearchModeHandler(this);
        mDishNoSelectHandler = new CpffSelfServiceDishNoSelectHandler(this);
        mMainModeHolder = new CpffSelfServiceModeHolder();
        mMainLeftListAdapter.setMainModeHolder(mMainModeHolder);
        mHolder.right_title_tv.setText(mOpenBillInfo.tableName);
        // refreshUI also starts the bill dish load. The system parameters load asynchronously, so
        // the checkout buttons may be laid out again when they arrive.
        refreshUI();
        loadSystemParam();
        setForTeaMode();
        // The first status check runs 10 s after creation, not immediately.
        startCheckBillStatRunner();
        ShowImageTakeDishDialog.reLoadDishImageList();

        // Sets the search fragment's two input buttons to pinyin ordering and code ordering,
        // clears the OK label and hides its right-hand number view.
        mHolder.sale_search_fragment.setAbcBtnText("拼音点菜");
        mHolder.sale_search_fragment.set123BtnText("编码点菜");
        mHolder.sale_search_fragment.setOkBtnText("");
        mHolder.sale_search_fragment.hideNumRightView();
    }

    /**
     * Polls the bill status on the UI handler. After a failed request, or when the bill is not yet
     * marked isSFYJ, the next check is posted 10 s later. Polling ends when the activity is
     * finishing, when no bill info can be parsed (the screen closes), or when isSFYJ is set (the
     * notify-checkout screen opens and this one finishes after 500 ms).
     */
    private void startCheckBillStatRunner() {
        final Runnable checkBillRunner = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {//不检测了。
                    return;
                }
                // Inside the HttpAsyncTask, "this" would mean the task, so the runnable is kept in
                // o for reposting.
                final Runnable o = this;
                new HttpAsyncTask<Void, Void, String>() {
                    @Override
                    protected HttpResult<String> doInBackground() {
                        return HttpAccess.getBillInfoByBillNO(mOpenBillInfo.getBillNO());
                    }

                    @Override
                    protected void onFailure(int errCode, String errMsg) {
                        startNextCheck();
                    }

                    void startNextCheck() {
                        // Removing o before posting it again keeps at most one pending copy of the
                        // check in the queue.
                        ExApplication.get().uiHandler().removeCallbacks(o);
                        ExApplication.get().uiHandler().postDelayed(o, 10 * 1000);
                    }

                    @Override
                    protected void onSuccess(String result) {
                        // A parse exception, a failed XML head or an empty body all leave info
                        // null, and that is handled the same as a missing bill: the screen closes.
                        BillInfo info = null;
                        try {
                            XMLHead head = XMLHead.parse(result);
                            if (head.isSuccess()) {
                                List<BillInfo> list = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                                if (!list.isEmpty()) {
                                    info = list.get(0);
                                }
                            }
                        } catch (Exception e) {
                            //ignore
                        }

                        if (info == null) {
                            finishThis();
                        } else {
                            // When the bill is ready for checkout, no next check is posted, so
                            // polling stops here.
                            if (info.isSFYJ()) {
                                //通知去结账
                                CpffSelfServiceNotifyCheckOutActivity.into(getExActivity(), info);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getExActivity().finish();
                                    }
                                }, 500);

                            } else {
                                startNextCheck();
                            }
                        }
                    }
                }.execute();
            }
        };

        //第一次10s再检测。第一次取到结账状态直接结束。
        ExApplication.get().uiHandler().postDelayed(checkBillRunner, 10 * 1000);
    }

    /**
     * Applies only to the plain tea mode, not the tea balance mode that refreshUI also handles.
     * Setting width to 0 with weight 0.5 lets the layout weight size the right area. Its text is
     * scaled by 1.5 when UtilPackage.isCpff() is true.
     */
    private void setForTeaMode() {
        if (CpffSettingFragment.isSelfServiceTeaMode()) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHolder.ll_right_area.getLayoutParams();
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.weight = 0.5f;
            mHolder.ll_right_area.setLayoutParams(lp);

            if (CpffSettingFragment.cpff_self_service_tea_mode_hide_code_bill_btn()) {
                mHolder.search_btn.setVisibility(View.GONE);
            } else {
                mHolder.search_btn.setVisibility(View.VISIBLE);
            }

            TextFontSizeUtil.set(mHolder.ll_right_area, UtilPackage.isCpff() ? 1.5f : 1f);
        }
    }

    /**
     * A null result leaves mSystemParam unset and gives the call-service button an empty request
     * type. A non-null result is stored, and showCheckoutBtn runs again if an earlier call
     * happened without parameters.
     */
    private void loadSystemParam() {
        SystemParamLoader.load(new UtilCallback<SystemParam>() {
            @Override
            public void callback(SystemParam result) {
                String realTimeCustomerRequestType = "";
                if (result != null) {
                    mSystemParam = result;
                    if (mCalledShowCheckoutBtn) {
                        showCheckoutBtn();
                    }

                    realTimeCustomerRequestType = result.getRealTimeCustomerRequestType();
                }

                //更新呼叫服务的button text
                CpffMainDishListHandlerSelfServiceBalance.setCustomerRequestBtnText(mHolder.call_service_btn, realTimeCustomerRequestType);
            }
        });
    }

    /**
     * Resets the screen to the state the settings call for. Outside tea mode, the confirm button
     * shows and call-service and checkout are hidden. In either tea mode, confirm and wait flag
     * are hidden and call-service and checkout are shown. It then switches to buy mode, reloads
     * the bill dishes, and for a bill with no member applies the hide-notify setting last, so that
     * setting wins.
     */
    private void refreshUI() {
        isSelfServiceTeaMode = false;
        isTeaModeTakeDishNo = false;

        mHolder.call_service_btn.setVisibility(View.GONE);
        hideCheckoutBtn();
        mHolder.confirm_bill_btn.setVisibility(View.VISIBLE);

        if (CpffSettingFragment.isSelfServiceTeaMode() || CpffSettingFragment.isSelfServiceTeaBalanceMode()) {
            isSelfServiceTeaMode = true;

            mHolder.confirm_bill_btn.setVisibility(View.GONE);
            mHolder.tv_bill_wait_flag.setVisibility(View.GONE);

            mHolder.call_service_btn.setVisibility(View.VISIBLE);
            showCheckoutBtn();
            // The stored method defaults to "dish_no", so tea mode opens on the dish-number panel
            // until the user picks image ordering. The button then offers the other method.
            if ("dish_no".equals(tea_mode_take_dish_method())) {
                isTeaModeTakeDishNo = true;
                //显示的时候切换为
                mHolder.search_btn.setText("图片点菜");
            } else {
                //显示的时候切换为
                mHolder.search_btn.setText("编码点菜");
            }
        }

        // The callback runs only after the buy handler reports a successful show. If buy mode is
        // already current, switchToModeHandler returns without calling it, so the dish-number
        // panel is not re-selected.
        switchToModeHandler(mBuyModeHandler, new UtilCallback<Void>() {
            @Override
            public void callback(Void aVoid) {
                if (isTeaModeTakeDishNo) {
                    switchToModeHandler(mDishNoSelectHandler);
                }
            }
        });

        loadAndRefreshBillDishList();

        // When a member is present outside tea mode, the checkout buttons stay hidden from the
        // earlier hideCheckoutBtn call.
        if (mVipCustomer == null) {
            //没有会员信息
            if (CpffSettingFragment.cpff_self_service_hide_btn_notify_pay_bill()) {
                hideCheckoutBtn();
            } else {
                showCheckoutBtn();
            }
        }
    }

    private void hideCheckoutBtn() {
        mHolder.notify_check_out_btn.setVisibility(View.GONE);
        mHolder.check_out_btn.setVisibility(View.GONE);
    }

    /**
     * EventBus delivers this on the main thread, so the view changes in showCheckoutBtn are done
     * on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onShowSelfPayButtonChanged(OnSettingBtnShowEvent e) {
        showCheckoutBtn();
    }

    /**
     * When neither checkout button is hidden by settings, exactly one is shown: the QR self-pay
     * button if the parameters enable online QR pay, otherwise the notify button. Otherwise each
     * button follows its own hide setting. For example, with self-pay hidden and notify not
     * hidden, notify is visible, check_out is gone and the wait-flag label is hidden.
     */
    private void showCheckoutBtn() {
        //显示自助结账button
        if (!CpffSettingFragment.cpff_self_service_hide_btn_self_pay_bill()
                && !CpffSettingFragment.cpff_self_service_hide_btn_notify_pay_bill()) {
            if (mSystemParam != null && mSystemParam.isCpffEnableOnlinepayQrCode()) {
                mHolder.check_out_btn.setVisibility(View.VISIBLE);
                mHolder.notify_check_out_btn.setVisibility(View.GONE);
            } else {
                mHolder.check_out_btn.setVisibility(View.GONE);
                mHolder.notify_check_out_btn.setVisibility(View.VISIBLE);
            }
        } else {

            if (CpffSettingFragment.cpff_self_service_hide_btn_notify_pay_bill()) {
                mHolder.notify_check_out_btn.setVisibility(View.GONE);
            } else {
                mHolder.notify_check_out_btn.setVisibility(View.VISIBLE);
            }

            if (CpffSettingFragment.cpff_self_service_hide_btn_self_pay_bill()) {
                mHolder.check_out_btn.setVisibility(View.GONE);
            } else {
                mHolder.check_out_btn.setVisibility(View.VISIBLE);
            }
        }

        // The wait-flag label appears only when neither the notify button nor the call-service
        // button is visible.
        if (mHolder.notify_check_out_btn.getVisibility() == View.VISIBLE || mHolder.call_service_btn.getVisibility() == View.VISIBLE) {
            mHolder.tv_bill_wait_flag.setVisibility(View.GONE);
        } else {
            mHolder.tv_bill_wait_flag.setVisibility(View.VISIBLE);
        }

        if (mSystemParam == null) {
            mCalledShowCheckoutBtn = true;
        }
    }

    /**
     * The choice is saved only in tea mode, and commit() writes it synchronously.
     */
    private void tea_mode_take_dish_method(String value) {
        if (isSelfServiceTeaMode) {
            String key = "tea_mode_take_dish_method";
            SharedPreferencesUtils.getMinJieKaiFaProperties(getExActivity()).edit()
                    .putString(key, value).commit();
        }
    }

    /**
     * Returns "dish_no" when nothing has been saved yet.
     */
    private String tea_mode_take_dish_method() {
        String key = "tea_mode_take_dish_method";
        return SharedPreferencesUtils.getMinJieKaiFaProperties(getExActivity()).getString(key, "dish_no");
    }

    /**
     * Runs in the background: it first refreshes the member's data from the server using the
     * configured self-service operator credentials, copying the result into the existing
     * mVipCustomer object so other references see the update. Then it fetches the bill dishes. An
     * IllegalAccessException from either stage becomes an error result with code -1. On success
     * the server dish list is replaced and the left list rebuilt without expanding any row.
     */
    private void loadAndRefreshBillDishList() {
        new HttpAsyncTask<Void, Void, List<BillDish>>(getExActivity()) {

            @Override
            protected HttpResult<List<BillDish>> doInBackground() {
                try {
                    String operatorID = CpffSettingFragment.get_cpff_self_service_operator();
                    String operatorPWD = CpffSettingFragment.get_cpff_self_service_operator_pwd();


                    if (mVipCustomer != null) {
                        mVipCustomer.copyFrom(UtilReadYHKNumber.getVipCustomer(new Session(operatorID, operatorPWD), mVipCustomer.KH));
                    }

                    return new HttpResult<>(loadBillDishList());
                } catch (IllegalAccessException e) {
                    return getErrorResult(-1, e.getMessage());
                }
            }

            @Override
            protected void onSuccess(List<BillDish> result) {
                mBillDishs.clear();
                mBillDishs.addAll(result);
                refreshBillList = false;
                mMainLeftListAdapter.resetShowMoreContainer();
                onTakeDishInfoListChanged(false);
            }
        }.setProgressMsg("加载中...").execute();

    }

    /**
     * Checks two failure levels in turn, the HTTP result and then the XML head, and carries each
     * one's message in the exception. A successful head yields one BillDish per body node.
     */
    private List<BillDish> loadBillDishList() throws IllegalAccessException {
        HttpResult<String> result = HttpAccess.getBillDishes(mOpenBillInfo.getBillNO());
        if (!result.isSuccess()) {
            throw new IllegalAccessException(result.getMsg());
        }

        XMLHead head = XMLHead.parse(result.getData());
        if (!head.isSuccess()) {
            throw new IllegalAccessException(head.ResultMsg);
        }

        return XPathUtils.formatList(BillDish.class, head.getBodyNodeList());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishThis so the closing animation is used, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }
        CardFocusUtil.clear(mHolder.right_title_tv, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    public static class Holder implements VHolder {
        @VInjectClick
        public View return_btn;
        @VInjectClick
        public View confirm_bill_btn;
        public ListView bill_dish_list;
        @VInjectClick
        public TextView tv_bill_wait_flag;
        @VInjectClick
        public View check_out_btn;
        @VInjectClick
        public View notify_check_out_btn;
        @VInjectClick
        public TextView call_service_btn;
        public View dish_no_select_fragment_ll;
        public CpffDishNoSelectFragment dish_no_select_fragment;
        public View sale_list_fragment_ll;
        public CpffDishSalePlusFragment sale_list_fragment;
        public View sale_search_fragment_ll;
        public CpffDishSaleSearchFragment sale_search_fragment;
        @VInjectClick
        public TextView search_btn;
        public ImageView title;
        public TextView right_title_tv;
        public TextView bill_info_dish_count_tv;
        public TextView bill_info_total_amount_tv;
        public View ll_right_area;
        public View cpff_self_service_left_amount_label;
    }

    private CpffSelfServiceBuyModeHandler mBuyModeHandler;
    private CpffSelfServiceSearchModeHandler mSearchModeHandler;
    private CpffSelfServiceDishNoSelectHandler mDishNoSelectHandler;

    /**
     * Forwards a product picked in the sale list fragment to whichever mode handler is current.
     */
    private OnSelectDishListener mOnSelectProductListener = new OnSelectDishListener() {
        @Override
        public void onSelected(DishListItem item) {
            if (mMainModeHolder != null) {
                mMainModeHolder.handler.onSelectProductSaleItem(item);
            }
        }
    };

    private AdapterView.OnItemClickListener onLeftItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer view sits at position mList.size(), so this bound ignores clicks on it.
            if (position < mList.size()) {
                DishListItem item = mList.get(position);
                mMainModeHolder.onSelectedItemClicked(item);
            }

        }
    };

    private CpffSelfServiceModeHolder mMainModeHolder;

    /**
     * The "buy_mode" action returns the right area to buy mode; any other action is ignored.
     */
    private FragmentActionListener<String, Object> mOnPayBtnClickedListener = new FragmentActionListener<String, Object>() {
        @Override
        public void onAction(String action, Object... args) {
            if ("buy_mode".equals(action)) {
                switchToModeHandler(mBuyModeHandler);
            }
        }
    };

    boolean switchToBuyMode() {
        return switchToModeHandler(mBuyModeHandler);
    }

    /**
     * Hides the three handlers except ignore; passing null hides all of them.
     */
    void hideAllModelHandler(CpffSelfServiceModeHandler ignore) {
        List<CpffSelfServiceModeHandler> list = new ArrayList<>();
        list.add(mSearchModeHandler);
        list.add(mDishNoSelectHandler);
        list.add(mBuyModeHandler);

        for (CpffSelfServiceModeHandler h : list) {
            if (h != ignore) {
                h.hide();
            }
        }
    }

    boolean switchToModeHandler(CpffSelfServiceModeHandler handler) {
        return switchToModeHandler(handler, null);
    }

    /**
     * Returns true when the handler is already current or its show has been started, and false
     * only when canShow refuses. The current handler changes, the others are hidden and the
     * callback runs only inside show's success callback, so a true result does not mean the switch
     * has finished.
     */
    boolean switchToModeHandler(final CpffSelfServiceModeHandler handler,
                                final UtilCallback<Void> callback) {
        if (handler != mMainModeHolder.handler) {
            if (handler.canShow(mMainModeHolder.handler)) {
                handler.show(mMainModeHolder.handler, new CpffSelfServiceModeHandler.ShowCallback() {
                    @Override
                    public void success(CpffSelfServiceModeHandler handlerShowed) {
                        mMainModeHolder.handler = handlerShowed;
                        hideAllModelHandler(handlerShowed);
                        if (callback != null) {
                            callback.callback(null);
                        }
                    }
                });
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * 必须在UI线程中调用。。
     */
    public void notifyMainLeftListDataSetChanged() {
        //必须在UI线程中执行

        if (mMainLeftListAdapter.getCount() > 0) {
            // The footer shows the detail buttons when the adapter has rows and the bill buttons
            // when it is empty.
            mLeftFooterHolder.showHasDetailContainer(mCurrentBillInfo);
        } else {
            mLeftFooterHolder.showNoDetailContainer(mCurrentBillInfo);
        }

        setBillInfoText();

        mMainLeftListAdapter.notifyDataSetChanged();
        // Scrolls to the last row so the newest item is visible.
        mHolder.bill_dish_list.setSelection(mMainLeftListAdapter.getCount() - 1);
    }

    /**
     * Reads the total count and amount from the adapter and formats them with BigDecimalDisplay.
     * The amount text is hidden when product prices are configured to be hidden.
     */
    private void setBillInfoText() {
        BigDecimal dishCount = mMainLeftListAdapter.getTotalCount();
        BigDecimal totalAmount = mMainLeftListAdapter.getTotalAmount();
        String dishCountStr = BigDecimalDisplay.toString(dishCount);
        String totalAmountStr = BigDecimalDisplay.toString(totalAmount);
        mHolder.bill_info_dish_count_tv.setText("共" + dishCountStr + "项");
        mHolder.bill_info_total_amount_tv.setText("，总金额" + totalAmountStr + "元");
        if (CpffSettingFragment.cpff_self_service_hide_product_price()) {
            mHolder.bill_info_total_amount_tv.setVisibility(View.GONE);
        } else {
            mHolder.bill_info_total_amount_tv.setVisibility(View.VISIBLE);
        }
    }

    BillInfo mCurrentBillInfo;

    /**
     * Never returns null: when no bill info is held, a new empty BillInfo is returned, so changes
     * to it are not kept.
     */
    BillInfo getCurrentBillInfo() {
        if (mCurrentBillInfo == null) {
            return new BillInfo();
        } else {
            return mCurrentBillInfo;
        }
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
        // On first resume the footer starts in its empty-bill state; with a null bill info this
        // shows the pick-bill button.
        mLeftFooterHolder.showNoDetailContainer(mCurrentBillInfo);
    }

    boolean hasBillInfoInUI() {
        // True when the left list holds any server dish or pending item.
        return mList.size() > 0;
    }

    /**
     * 弃单
     */
    public void on_desert_bill_btn_click() {
        AlertUtil.alert(getExActivity(), "on_desert_bill_btn_click");
    }

    /**
     * 清空所选产品
     */
    public void on_clear_details_btn_click() {
        AlertUtil.alert(getExActivity(), "确定要清空所选产品吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The copy keeps the removed items for the handler after mList is emptied. mList
                // is rebuilt from mBillDishs and TakeDishManager, so the items come back on the
                // next rebuild unless they are removed from those sources.
                List<DishListItem> list = new ArrayList<>(mList);
                mList.clear();
                notifyMainLeftListDataSetChanged();
                mMainModeHolder.handler.onClearLeftItems(list);
            }
        }, true);

    }

    public void on_suspend_bill_btn_click() {
        AlertUtil.alert(getExActivity(), "on_suspend_bill_btn_click");
    }

    public void on_search_btn_click() {
        // The button label selects the action. "快捷点菜" switches to search mode. "编码点菜" switches to
        // the dish-number panel and stores "dish_no". "图片点菜" or a null label takes both fragments
        // back and stores "dish_image". Any other label does nothing. The stored choice is saved
        // only in tea mode.
        CharSequence sequence = mHolder.search_btn.getText();
        if (sequence != null && !"图片点菜".equals(sequence)) {
			if ("快捷点菜".equals(sequence)) {
				switchToModeHandler(mSearchModeHandler);
			} else if ("编码点菜".equals(sequence)) {
				switchToModeHandler(mDishNoSelectHandler);
				tea_mode_take_dish_method("dish_no");
			}
        } else {
            mHolder.sale_search_fragment.back();
            mHolder.dish_no_select_fragment.back();
            tea_mode_take_dish_method("dish_image");
        }
    }

    public Holder getHolder() {
        return mHolder;
    }

    public LeftFooterHolder getLeftFooterHolder() {
        return mLeftFooterHolder;
    }

    public CpffSelfServiceLeftListAdapter getMainLeftListAdapter() {
        return mMainLeftListAdapter;
    }

    /**
     * Keeps only the entries that are TakeDishInfo instances, in display order.
     */
    List<TakeDishInfo> getSelectBillDetailList() {
        List<TakeDishInfo> list = new ArrayList<>();
        for (DishListItem i : mList) {
            if (i instanceof TakeDishInfo) {
                list.add((TakeDishInfo) i);
            }
        }

        return list;
    }

    public void on_pick_bill_btn_click() {
        AlertUtil.alert(getExActivity(), "on_pick_bill_btn_click");
    }

    public OpenBillInfo getOpenBillInfo() {
        return mOpenBillInfo;
    }

    public void saveLeftDishItem(DishListItem item) {
        // The item must be a TakeDishInfo, or the cast throws ClassCastException. This holds for
        // the modify and remove methods below as well.
        TakeDishInfo dish = (TakeDishInfo) item;
        TakeDishManager.saveDish(dish);
        onTakeDishInfoListChanged(false);
    }

    public void modLeftDishItem(DishListItem item) {
        TakeDishInfo dish = (TakeDishInfo) item;
        TakeDishManager.modDish(dish);
        onTakeDishInfoListChanged(false);
    }

    public void removeLeftDishItem(DishListItem item) {
        TakeDishInfo dish = (TakeDishInfo) item;
        TakeDishManager.removeDish(dish);
        onTakeDishInfoListChanged(false);
    }

    /**
     * A catalog Dish is converted into a pending TakeDishInfo for this bill with count 1; any
     * other item must already be a TakeDishInfo.
     */
    public void addLeftDishItem(DishListItem item, boolean FORCE_SHOW) {
        TakeDishInfo dish;
        if (item instanceof Dish) {
            dish = TakeDishInfo.convertFromDish(((Dish) item), mOpenBillInfo.getBillNO());
            dish.setCount(BigDecimal.ONE);
        } else {
            dish = (TakeDishInfo) item;
        }

        // Stamps the current time in milliseconds as the assist remark, so each forced add carries
        // a different remark value.
        if (FORCE_SHOW) {
            dish.setAssistRemark(String.valueOf(System.currentTimeMillis()));
        }

        // Checks adding one unit from a count of zero at the item's price. When the member's
        // balance check fails, nothing is stored. With no member the check always passes.
        if (!checkBalance(item.getPrice(), BigDecimal.ZERO, item.getPrice(), BigDecimal.ONE)) {
            return;
        }

        // In tea mode the dish is not stored by TakeDishManager here; it goes through the detail
        // dialog and is sent on its own. In other modes it is stored, and the list is rebuilt with
        // its last row expanded.
        if (isSelfServiceTeaMode) {
            onAddLeftDishItemTeaMode(mOpenBillInfo, dish);
        } else {
            TakeDishManager.addDish(dish);
            onTakeDishInfoListChanged(true);
        }
    }

    private void onAddLeftDishItemTeaMode(OpenBillInfo bill,
                                          TakeDishInfo dish) {

        // The dialog hides note input, cooking-way remarks and the wait flag, cannot be dismissed
        // by the back key, and shows the no-returns notice in red as its title.
        new TakeDishDetailDialog.Builder(getExActivity())
                .setCanInputNote(false)
                .hideCookWayRemark(true)
                .setDishListItem(dish)
                .setOpenBillInfo(bill)
                .setShowWaitFlag(false)//不显示等叫
                .setTitle("菜品一经确认，恕不退换，谢谢！")
                .setTitleColor(Color.RED)
                .setOnOkBtnClickListener(new TakeDishDetailDialog.OnOkBtnClickListener() {

                    @Override
                    public void onOk(Dialog dialog, TakeDishInfo newDish) {
                        // After rebuilding the list, only this one dish is sent. After the send,
                        // balance mode closes the screen and the other modes reload everything
                        // through refreshUI.
                        onTakeDishInfoListChanged(true);
                        List<TakeDishInfo> list = Collections.singletonList(newDish);
                        CpffSelfServiceSendDishListActivity.send_bill_dish_list(getExActivity(),
                                mOpenBillInfo, list, mVipCustomer, new UtilCallback<String>() {
                                    @Override
                                    public void callback(String s) {
                                        if ("self_service_balance".equals(CpffSettingFragment.getCpffMainShowMode())) {
                                            finishThis();
                                        } else {//真·自助流程
                                            refreshUI();
                                        }
                                    }
                                });
                    }
                })
                .setOnCancelBtnClickListener(new TakeDishDetailDialog.OnCancelBtnClickListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Rebuild order is the server dishes first, then the pending items reversed. For example,
     * pending [A, B, C] after two server dishes shows as positions 0 to 4: S1, S2, C, B, A. The
     * wait-flag label is taken from the first pending entry after the reversal (C here), and
     * expanding the last row uses position mList.size() - 1 = 4.
     */
    public void onTakeDishInfoListChanged(boolean SHOW_LAST_MORE_CONTAINER) {
        mList.clear();
        mList.addAll(mBillDishs);

        List<TakeDishInfo> list = TakeDishManager.getTakeDishInfoList(mOpenBillInfo.getBillNO());
        Collections.reverse(list);
        mList.addAll(list);
        if (list.size() > 0) {
            checkShowFirstMoreContainer();
            mHolder.confirm_bill_btn.setEnabled(true);

            if (list.get(0).isWaitFlag()) {
                mHolder.tv_bill_wait_flag.setText("取消等叫");
            } else {
                mHolder.tv_bill_wait_flag.setText("等叫");
            }
            mHolder.tv_bill_wait_flag.setEnabled(true);

            if (SHOW_LAST_MORE_CONTAINER) {
                mMainLeftListAdapter.setShowMoreContainerPosition(mList.size() - 1);
            }
        } else {
            // With no pending items, confirm and wait flag are disabled because there is nothing
            // to send or flag.
            mHolder.tv_bill_wait_flag.setText("等叫");
            mHolder.confirm_bill_btn.setEnabled(false);
            mHolder.tv_bill_wait_flag.setEnabled(false);
        }
        notifyMainLeftListDataSetChanged();
        mHolder.sale_list_fragment.notifyListDataSetChanged();
    }

    /**
     * Only when no row is expanded (position -1), it scrolls to the last row after 800 ms. The
     * Handler binds to the calling thread's looper, so this must run on the UI thread.
     */
    public void checkShowFirstMoreContainer() {
        if (-1 == mMainLeftListAdapter.mShowMoreContainerPosition) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mHolder.bill_dish_list.setSelection(mMainLeftListAdapter.getCount() - 1);
                }
            }.sendEmptyMessageDelayed(0, 800);
        }
    }

    public boolean checkBalance(BigDecimal oldPrice, BigDecimal oldCount, BigDecimal newPrice, BigDecimal newCount) {
        if (mVipCustomer != null) {
            // Passes the adapter's unsent total so the member check can count dishes that are
            // selected but not yet sent.
            return mVipCustomer.checkBalance(this, oldPrice, oldCount, newPrice, newCount, mMainLeftListAdapter.getUnSendTotalAmount());
        }
        return true;
    }

    public void on_call_service_btn_click() {
        // Does nothing until the system parameters have loaded.
        if (mSystemParam != null) {
            CpffMainDishListHandlerSelfServiceBalance.on_customer_request_btn_click(getExActivity(), mSystemParam);
        }
    }

    /**
     * Unlike the tea-mode add, this passes no dish list to send_bill_dish_list. After the send it
     * closes or refreshes in the same way.
     */
    public void sendBillDishesList() {
        CpffSelfServiceSendDishListActivity.send_bill_dish_list(getExActivity(), mOpenBillInfo,
                mVipCustomer, new UtilCallback<String>() {
                    @Override
                    public void callback(String s) {
                        if ("self_service_balance".equals(CpffSettingFragment.getCpffMainShowMode())) {
                            finishThis();
                        } else {//真·自助流程
                            refreshUI();
                        }
                    }
                });
    }

    private void setWaitFlag(final List<TakeDishInfo> dishes, final String tof) {
        // Writes the flag into each dish's print flag and saves each dish through TakeDishManager.
        for (TakeDishInfo d : dishes) {
            d.setPrintFlag(tof);
            TakeDishManager.saveDish(d);
        }
    }

    //设置等叫
    public void on_tv_bill_wait_flag_click() {
        // Reads every locally stored TakeDishInfo row for this bill and returns early when there
        // are none. The label picks the value: "等叫" sets "1", and "取消等叫" or any other label sets
        // "0". refreshUI then reloads the screen.
        final List<TakeDishInfo> dishes;
        String tempBillNO = mOpenBillInfo.getBillNO();
        dishes = DBInterface.readByWhere(TakeDishInfo.class, "billNO=?", tempBillNO);

        if (dishes == null || dishes.isEmpty()) {
            return;
        }

        String state = mHolder.tv_bill_wait_flag.getText().toString();
        String tof = "0";
        if ("等叫".equals(state)) {
            tof = "1";
        } else if ("取消等叫".equals(state)) {
            tof = "0";
        }
        setWaitFlag(dishes, tof);
        refreshUI();
    }

    public void on_confirm_bill_btn_click() {
        // contains("self_service") also matches "self_service_balance". In those modes, unless
        // settle confirmation is enabled, a yes/no alert sends the whole selection directly.
        // Otherwise the send-list screen opens so the selection can be reviewed first.
        if (CpffSettingFragment.getCpffMainShowMode().contains("self_service")
                && !CpffSettingFragment.cpff_self_service_settle_confirm_dish()) {
            AlertUtil.alert(getExActivity(), "确认下单吗？下单后所选菜品将不能修改。", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CpffSelfServiceSendDishListActivity.send_bill_dish_list(getExActivity(), mOpenBillInfo,
                            mVipCustomer, new UtilCallback<String>() {
                                @Override
                                public void callback(String s) {
                                    if ("self_service_balance".equals(CpffSettingFragment.getCpffMainShowMode())) {
                                        finishThis();
                                    } else {//真·自助流程
                                        refreshUI();
                                    }
                                }
                            });
                }
            }, true);
        } else {
            CpffSelfServiceSendDishListActivity.into(getExActivity(), mOpenBillInfo, mVipCustomer);
        }
    }

    /**
     * True from the start of the self-pay flow until its callback runs; the screen timeout does
     * not close this screen while it is set.
     */
    private boolean mPaying = false;

    public void on_check_out_btn_click() {
        // No checkout flow starts and mPaying stays false when there is no bill.
        if (mOpenBillInfo == null) {
            AlertUtil.toast("没有找到可结账账单");
            return;
        }

        mPaying = true;
        CpffMainDishListHandlerSelfServiceNormal.on_ss_self_pay_btn_click(getExActivity(), mSystemParam, mOpenBillInfo.getTableNO(),
                mOpenBillInfo.getBillNO(), new UtilCallback<String>() {
                    @Override
                    public void callback(String s) {
                        mPaying = false;
                    }
                });
    }

    public void on_notify_check_out_btn_click() {
        // Starts the notify-checkout flow for this bill, with its dialogs using the light CPFF
        // theme.
        new CpffSelfServiceNormalNotifyConfirmHandler(getExActivity(), mOpenBillInfo.getBillNO())
                .setDialogTheme(R.style.Theme_CPFF_Light_Dialog)
                .execute();
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_return_btn_click() {
        finishThis();
    }

    @Override
    public void onScreenTimeOut(long out) {
        // While a payment is in progress, the timeout is answered with onUserInteraction and the
        // screen stays open.
        if (mPaying) {
            onUserInteraction();
            return;
        }
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created in onCreate, so the null check only guards against onResume
        // running without it.
        if (mMainLeftListAdapter != null) {
            mMainLeftListAdapter.onResume();
        }
        // INVISIBLE keeps the amount label's space in the layout. The total amount text uses GONE
        // instead.
        mHolder.cpff_self_service_left_amount_label.setVisibility(CpffSettingFragment.cpff_self_service_hide_product_price()
                ? View.INVISIBLE : View.VISIBLE);

        // Reloads the bill dishes when the static flag asks for it.
        if (refreshBillList) {
            loadAndRefreshBillDishList();
        }
    }

    public boolean isSelfServiceTeaMode() {
        return isSelfServiceTeaMode;
    }

    /**
     * Holds the list footer: one container for a list with rows and one for an empty list.
     */
    static class LeftFooterHolder implements VHolder {
        public View has_detail_container;
        public View suspend_bill_btn_v_sp;
        @VInjectClick
        public View clear_details_btn;
        @VInjectClick
        public View suspend_bill_btn;
        public View no_detail_container;
        @VInjectClick
        public View desert_bill_btn;
        @VInjectClick
        public View pick_bill_btn;

        /**
         * The suspend button and its separator are shown and hidden together.
         */
        public void show_suspend_bill_btn() {
            suspend_bill_btn.setVisibility(View.VISIBLE);
            suspend_bill_btn_v_sp.setVisibility(View.VISIBLE);
        }

        public void hide_suspend_bill_btn() {
            suspend_bill_btn.setVisibility(View.GONE);
            suspend_bill_btn_v_sp.setVisibility(View.GONE);
        }

        /**
         * Exactly one of the desert-bill and pick-bill buttons ends up visible: pick-bill when
         * info is null, desert-bill otherwise.
         */
        public void showNoDetailContainer(BillInfo info) {
            has_detail_container.setVisibility(View.GONE);
            no_detail_container.setVisibility(View.VISIBLE);

            desert_bill_btn.setVisibility(View.GONE);
            pick_bill_btn.setVisibility(View.GONE);
            if (info == null) {
                pick_bill_btn.setVisibility(View.VISIBLE);
            } else {
                desert_bill_btn.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only swaps the containers and leaves the buttons inside them as they were.
         */
        public void showHasDetailContainer(BillInfo info) {
            no_detail_container.setVisibility(View.GONE);
            has_detail_container.setVisibility(View.VISIBLE);
        }
    }
}
