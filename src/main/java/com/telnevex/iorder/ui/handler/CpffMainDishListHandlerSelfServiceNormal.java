/*
 * Runs the normal self-service ordering screen for one configured table. The constructor binds
 * views into Holder, sets which buttons show, reads the table number from settings and starts a
 * bill fetch. refreshTableBillInfo loads that table's open bills into mNotifyPayList; fetches
 * started without a loading message repost themselves every 5 seconds through refreshDelayRun. The
 * start-dish, self-pay and call-waiter buttons act on that stored list. Static helpers set the pay
 * buttons, show a QR payment dialog that waits for a "NOTIFY_BILL_SHROFF" message until it is
 * cancelled, draw the QR bitmap and notify a waiter. loadData must run first to set mParam,
 * because several click handlers do nothing while it is null.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSettingBtnShowEvent;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.CpffSelfServiceAuthOpenTableDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.CpffMainActivity;
import com.telnevex.iorder.ui.CpffSelfServiceActivity;
import com.telnevex.iorder.ui.CpffSelfServiceBillDishListActivity;
import com.telnevex.iorder.ui.CpffSelfServiceNotifyCheckOutActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilOpenDishTable;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds per-screen state (table, last bill list, cached session, parameters) on top of the base
 * dish-list handler; the static helpers are also usable without an instance.
 */
public class CpffMainDishListHandlerSelfServiceNormal extends CpffMainDishListHandler {

    /**
     * Filled in the constructor by two injection passes, first over the self-service root view and
     * then over the whole decor view.
     */
    protected Holder holder;

    /**
     * Table number read from settings by refreshTableNO; null when none is configured, in which
     * case mTable keeps its previous value.
     */
    private String mTableNO;
    /**
     * Table looked up by mTableNO; may be null, so its uses fall back to the hotel name or the raw
     * table number.
     */
    private DishTable mTable;

    /**
     * 计数定时器
     */
    private CpffSelfServiceTimerHandler mTimerHandler;

    /**
     * setActivity and view binding must come before refreshTableNO, because that call can alert on
     * the activity and start a fetch whose callbacks write to holder.
     */
    public CpffMainDishListHandlerSelfServiceNormal(ExActivity activity) {
        setActivity(activity);
        View decorView = activity.getWindow().getDecorView();
        View rootView = decorView.findViewById(R.id.cpff_self_service_mode_normal);
        holder = InjectHandler.init(this, rootView, Holder.class);
        holder = InjectHandler.add(this, decorView, Holder.class, holder);
        holder.dish_category_btn.setVisibility(View.GONE);
        holder.intelligent_call_dish_btn.setVisibility(View.GONE);
        holder.mine_dish_list_btn_c.setVisibility(View.GONE);
        holder.cpff_setting_btn.setVisibility(View.GONE);
        holder.ll_server_enter_btn.setVisibility(View.GONE);
        holder.operator_enter_btn.setVisibility(View.VISIBLE);
        holder.reserve_enter_btn.setVisibility(View.VISIBLE);
        holder.top_bar_left_title.setVisibility(View.VISIBLE);

        // These two go through the overridable setViewVisibility so a subclass can change them;
        // the others are set directly.
        setViewVisibility(holder.cpff_take_dish_info_btn, View.VISIBLE);
        setViewVisibility(holder.dish_category_list_box, View.GONE);
        holder.single_bill_mode.setVisibility(View.VISIBLE);
        holder.mine_dish_list_btn.setVisibility(View.VISIBLE);

        holder.top_bar_container.setVisibility(View.GONE);
        holder.bottom_bar_container.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the layout space until showPayBtn decides which pay
        // button to show.
        holder.ss_call_waiter_pay_btn.setVisibility(View.INVISIBLE);

        holder.login_btn.setVisibility(View.GONE);

        // Starts the first bill fetch with no loading message, which begins the 5-second polling
        // loop.
        refreshTableNO();

        // The listener is a field so it stays strongly referenced (the preference manager holds
        // listeners weakly); it fires for any changed key and is removed in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // The timer handler wraps the single-bill layout; onCreate runs now and onResume runs in
        // this handler's onResume.
        mTimerHandler = new CpffSelfServiceTimerHandler(activity, holder.single_bill_mode);
        mTimerHandler.onCreate();

        // Timer text and image slider reuse the static setup of the balance-mode handler.
        CpffMainDishListHandlerSelfServiceBalance.initTimer(activity, holder.tv_timer);
        CpffMainDishListHandlerSelfServiceBalance.initSilder(activity, holder.slider, holder.rl_no_image);
    }

    /**
     * The two hide settings take precedence over the parameters. If either is on, each button
     * follows its own setting; if both are off, online QR payment shows only the self-pay button,
     * otherwise only the call-waiter button. Example: notify-hide on, self-hide off gives waiter
     * GONE and self-pay VISIBLE whatever param holds; both off with param null gives the waiter
     * button only.
     */
    public static void showPayBtn(SystemParam param, View ss_self_pay_btn, View ss_call_waiter_pay_btn) {
        if (CpffSettingFragment.cpff_self_service_hide_btn_notify_pay_bill() ||
                CpffSettingFragment.cpff_self_service_hide_btn_self_pay_bill()) {
            if (CpffSettingFragment.cpff_self_service_hide_btn_notify_pay_bill()) {
                ss_call_waiter_pay_btn.setVisibility(View.GONE);
            } else {
                ss_call_waiter_pay_btn.setVisibility(View.VISIBLE);
            }
            if (CpffSettingFragment.cpff_self_service_hide_btn_self_pay_bill()) {
                ss_self_pay_btn.setVisibility(View.GONE);
            } else {
                ss_self_pay_btn.setVisibility(View.VISIBLE);
            }
        } else if (param != null && param.isCpffEnableOnlinepayQrCode()) {
            ss_self_pay_btn.setVisibility(View.VISIBLE);
            ss_call_waiter_pay_btn.setVisibility(View.GONE);
        } else {
            ss_call_waiter_pay_btn.setVisibility(View.VISIBLE);
            ss_self_pay_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first bill of the list is paid; the callback passed on does nothing.
     */
    public static void on_ss_self_pay_btn_click(ExActivity activity, SystemParam param, List<BillInfo> billList) {
        if (billList != null && !billList.isEmpty()) {
            BillInfo info = billList.get(0);
            on_ss_self_pay_btn_click(activity, param, info.getTH(), info.getBH(), v -> {

            });
        } else {
            AlertUtil.toast("没有找到可结账单");
        }
    }

    /**
     * Every early exit toasts and reports "" to the callback; param must be non-null because it is
     * dereferenced at once. On success a QR dialog opens and the result comes later, from the
     * dialog's buttons, its cancellation or a payment message.
     */
    public static void on_ss_self_pay_btn_click(ExActivity activity, SystemParam param, String tableName, String billNo, UtilCallback<String> callback) {
        if (!param.isCpffEnableOnlinepayQrCode()) {
            AlertUtil.toast("后台没有激活自助秒付");
            callback.callback("");
            return;
        }
        // isNotEmpty is negated, so a null or empty pay URL stops here.
        if (!StringUtil.isNotEmpty(param.getJrpyUrl())) {
            AlertUtil.toast("该门店没有开通秒付");
            callback.callback("");
            return;
        }
        URL url;
        try {
            url = new URL(param.getJrpyUrl());
        } catch (Exception e) {
            AlertUtil.toast("云平台URL不正确");
            callback.callback("");
            return;
        }
        String codeUrl = url.getProtocol() + "://" + url.getAuthority() + "/webpay/pay?" + (url.getQuery() != null ? url.getQuery() + "&" : "") + "tn=" + tableName + "&bn=" + billNo;
        // A 255-pixel square; the helper returns null only for an empty URL, which cannot happen
        // here.
        Bitmap qrImage = createQRImage(codeUrl, 255);
        AlertDialog.Builder builder = AlertUtil.createShowImage(activity, "扫一扫支付", qrImage);
        // Choosing another method closes the QR dialog and sends the waiter notification for this
        // bill.
        builder.setNeutralButton("其他方式支付", (dialog, v) -> {
            DialogUtils.Cancel(dialog);
            //通知服务员
            on_ss_call_waiter_pay_btn_click(activity, billNo);
            callback.callback("");
        });
        AlertDialog tempDialog = builder.create();
        // Subscribed to pay messages; payloads that are not maps, or that name a different bill
        // number, are ignored.
        UtilCallback<Object> paySuccessCallback = json -> {
            if (!(json instanceof Map<?, ?>)) {
                return;
            }
            String offBillNo = (String) ((Map<?, ?>) json).get("billNo");
            if (StringUtil.isNotEmpty(offBillNo) && offBillNo.equals(billNo)) {
                // On a match the QR dialog is made cancellable and a non-cancellable alert
                // appears; confirming it cancels the QR dialog (running the cancel listener
                // below), finishes a self-service activity and reports "success".
                DialogUtils.MakeCanCancelDialog(tempDialog);
                AlertUtil.alert(activity, "系统提示", "该账单结账成功", (dialog, v) -> {
                    DialogUtils.Cancel(tempDialog);
                    tempDialog.cancel();
                    onPayBillSuccess(activity);
                    callback.callback("success");
                }, false, false);
            }
        };
        // Cleanup for every cancellation: releases the QR bitmap, unsubscribes the pay listener so
        // it does not outlive the dialog, and reports "".
        tempDialog.setOnCancelListener(dialog -> {
            if (qrImage != null) {
                try {
                    qrImage.recycle();
                } catch (Exception e) {
                }
            }
            ZeroMqHandler.removeEvent(paySuccessCallback);
            callback.callback("");
        });
        tempDialog.show();
        // Subscription happens after show and is removed only by the cancel listener above.
        ZeroMqHandler.onEvent("NOTIFY_BILL_SHROFF", paySuccessCallback);
    }

    /**
     * Only a CpffSelfServiceActivity is finished after payment; on any other activity nothing
     * happens.
     */
    private static void onPayBillSuccess(ExActivity activity) {
        if (activity instanceof CpffSelfServiceActivity) {
            activity.finish();
        }
    }

    /**
     * A width of zero or less means the screen width; a null or empty URL returns null; encoding
     * errors are rethrown unchecked.
     */
    public static Bitmap createQRImage(String url, int width) {
        try {
            ExApplication app = ExApplication.get();
            if (width <= 0) {
                DisplayMetrics dm = app.getResources().getDisplayMetrics();
                width = dm.widthPixels;
            }
            //判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // UTF-8 lets non-ASCII characters in the URL be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, width, hints);
            // Row-major ARGB buffer: pixel (x, y) is at y * width + x, so with width 255 the
            // module at (3, 2) is index 2 * 255 + 3 = 513. Set modules become opaque black, the
            // rest opaque white.
            int[] pixels = new int[width * width];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            return bitmap;
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the waiter notification for one bill number, using dialog theme 0.
     */
    public static void on_ss_call_waiter_pay_btn_click(ExActivity context, String billNo) {
        new CpffSelfServiceNormalNotifyConfirmHandler(context, billNo).setDialogTheme(0).execute();
    }

    /**
     * No bills toasts; one bill notifies directly; several show a picker of bill numbers whose
     * selected index maps back to the same list position.
     */
    public static void on_ss_call_waiter_pay_btn_click(ExActivity activity, List<BillInfo> notifyPayList) {
        if (notifyPayList != null && notifyPayList.size() > 0) {
            if (notifyPayList.size() == 1) {
                new CpffSelfServiceNormalNotifyConfirmHandler(activity, notifyPayList.get(0).getBH())
                        .setDialogTheme(0)
                        .execute();
            } else {
                String[] billNoList = new String[notifyPayList.size()];
                int i = 0;
                for (BillInfo billInfo : notifyPayList) {
                    billNoList[i++] = billInfo.getBH();
                }
                AlertDialog.Builder builder = AlertDialog.createBuilder(activity);
                builder.setTitle("请选择订单");
                builder.setItems(billNoList, (dialog, which) -> {
                    on_ss_call_waiter_pay_btn_click(activity, notifyPayList.get(which).getBH());
                });
                builder.setPositiveButton("取消", null);
                builder.show();
            }
        } else {
            AlertUtil.toast("无账单");
        }
    }

    /**
     * Overridable hook used by the constructor for the take-dish button and category box.
     */
    protected void setViewVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Pairs with the registration in the constructor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Any preference change re-reads the table number and, if one is set, starts another fetch.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        refreshTableNO();
    };

    /**
     * Null table number alerts the user; an empty one updates mTable but fetches nothing; a
     * non-empty one starts a silent fetch that keeps polling.
     */
    public void refreshTableNO() {
        mTableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        if (mTableNO != null) {
            mTable = DishTable.findByBH(mTableNO);
            if (!StringUtil.isEmpty(mTableNO)) {
                refreshTableBillInfo(mTableNO, null);
            }
        } else {
            AlertUtil.alert(activity, "请先设置台号，操作员帐号和密码。");
        }
    }

    /**
     * On the main activity's holder this mode hides the server, reserve, login and logout buttons.
     */
    @Override
    public void refreshUIForLogin(CpffMainActivity.Holder holder) {
        holder.server_enter_btn.setVisibility(View.GONE);
        holder.reserve_enter_btn.setVisibility(View.GONE);
        holder.login_btn.setVisibility(View.GONE);
        holder.login_out_btn.setVisibility(View.GONE);
    }

    /**
     * Parameters from loadData; null until then, and the pay, customer-request and start-dish
     * handlers return early while it is null.
     */
    private SystemParam mParam;

    @Override
    public void loadData(SystemParam param) {
        mParam = param;
        if (param != null) {
            if (mTable != null) {
                holder.top_bar_left_title.setText("自助点菜（" + mTable.getMc() + "）");
            } else {
                holder.top_bar_left_title.setText(param.getHotelName());
            }
        }
        String realTimeCustomerRequestType = "";
        if (param != null && !StringUtil.isEmpty(param.getRealTimeCustomerRequestType())) {
            holder.ss_customer_request_btn.setVisibility(View.VISIBLE);
            realTimeCustomerRequestType = param.getRealTimeCustomerRequestType();
        } else {
            holder.ss_customer_request_btn.setVisibility(View.GONE);
        }

        showPayBtn(param, holder.ss_self_pay_btn, holder.ss_call_waiter_pay_btn);
        if (param != null) {
            holder.welcome_text_sf_v2.setText(param.getWelcomeText());
            holder.tv_title.setText(param.getHotelName() + "欢迎您");
        }
        // The centre title takes the table name straight from settings, not from mTable.
        String tableName = CpffSettingFragment.get_cpff_self_service_table_name();
        holder.tv_title_center.setText(tableName);

        CpffMainDishListHandlerSelfServiceBalance.setCustomerRequestBtnText(holder.tv_customer_request_btn, realTimeCustomerRequestType);
        //校对并展示计时
        CpffMainDishListHandlerSelfServiceBalance.checkAndShowTime(param, holder.tv_timer);
    }

    /**
     * Runs on the main thread when a setting-button event arrives and reapplies the pay-button
     * rules with the stored, possibly null, parameters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowSelfPayButtonChangedEvent(OnSettingBtnShowEvent event) {
        showPayBtn(mParam, holder.ss_self_pay_btn, holder.ss_call_waiter_pay_btn);
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
    }

    /**
     * A manual refresh carries a loading message, so it does not repost itself; an auto-refresh
     * already queued stays queued.
     */
    public void on_refresh_bill_info_btn_click() {
        String tableNO = checkSetTableNo();
        if (tableNO == null) {
            return;
        }
        refreshTableBillInfo(tableNO, "刷新中...");
    }

    /**
     * Alerts and returns null when the table number is null or empty.
     */
    private String checkSetTableNo() {
        String tableNO = CpffSettingFragment.get_cpff_self_service_table_no();
        if (StringUtil.isEmpty(tableNO)) {
            AlertUtil.alert(activity, "请先设置自助台号，操作员帐号和密码。");
            return null;
        }
        return tableNO;
    }

    /**
     * Uses the cached mTableNO without re-reading settings, then resumes the timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!StringUtil.isEmpty(mTableNO)) {
            refreshTableBillInfo(mTableNO, null);
        }
        //开启计时
        mTimerHandler.onResume();
    }

    /**
     * One runnable shared by all polls; its tag holds the table number. When isActivity() is false
     * it fetches nothing, and since nothing reposts it the polling chain ends.
     */
    private TagRunnable<String> refreshDelayRun = new TagRunnable<String>() {
        @Override
        public void run() {
            ExActivity activity = CpffMainDishListHandlerSelfServiceNormal.this.activity;
            if (activity.isActivity()) {
                refreshTableBillInfo(getTag(), null);
            }
        }
    };

    /**
     * Each call builds a fresh session from the stored operator credentials instead of the cached
     * one. An HTTP failure keeps its own code and message; a reply whose XML head reports failure
     * becomes code -1 with the server message.
     */
    private void refreshTableBillInfo(String tableNO, String loading) {
        if (tableNO == null) {
            return;
        }
        new HttpAsyncTask<Void, Void, List<BillInfo>>(activity) {

            @Override
            protected HttpResult<List<BillInfo>> doInBackground() {
                String operator = CpffSettingFragment.get_cpff_self_service_operator();
                String operatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
                Session session = new Session(operator, operatorPwd);
                HttpResult<String> httpResult = HttpAccess.getBillInfoByTableNO(session, tableNO);
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> list = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        return new HttpResult<>(list);
                    } else {
                        return getErrorResult(-1, head.ResultMsg);
                    }
                } else {
                    return getErrorResult(httpResult.getCode(), httpResult.getMsg());
                }
            }

            @Override
            protected void onSuccess(List<BillInfo> result) {
                // The start button shows once any successful reply arrives, whether or not it
                // lists bills.
                holder.ss_start_dish_btn.setVisibility(View.VISIBLE);
                // Replaced on every successful reply, even with an empty list, so the click
                // handlers always act on the newest state.
                mNotifyPayList = result;

                if (result != null && result.size() > 0) {
                    showPayBtn(mParam, holder.ss_self_pay_btn, holder.ss_call_waiter_pay_btn);
                } else {
                    // With no bills the timer stops and the refresh button, waiter button, welcome
                    // texts and bill rows are removed; of these only the waiter button is shown
                    // again here, through showPayBtn, when bills return.
                    CpffSelfServiceTimerHandler.stopTimer();
                    holder.refresh_bill_info_btn.setVisibility(View.GONE);
                    holder.ss_call_waiter_pay_btn.setVisibility(View.GONE);
                    holder.single_bill_welcome_text.setVisibility(View.GONE);
                    holder.single_bill_welcome_text1.setVisibility(View.GONE);
                    holder.into_bill_info_c.removeAllViews();
                }
                // Success and failure both reschedule, so a failed poll does not stop the loop.
                refreshDelay(loading, tableNO);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                AlertUtil.toast(errMsg);
                refreshDelay(loading, tableNO);
            }

            // Only silent fetches (null loading) repost. Removing the pending runnable first keeps
            // at most one poll queued, 5000 ms after the latest reply.
            private void refreshDelay(String loading, String tableNO) {
                if (loading == null) {
                    ExApplication.removeCallback(refreshDelayRun);
                    refreshDelayRun.setTag(tableNO);
                    ExApplication.postDelayed(refreshDelayRun, 5000);
                }
            }
        }.setProgressMsg(loading).execute();
    }

    /**
     * Last fetched bills for the table; null before the first reply.
     */
    private List<BillInfo> mNotifyPayList;

    /**
     * The bill is fetched again by number so the screen chosen next uses its current state.
     */
    public void intoBillInfoSelectDish(BillInfo billInfo) {
        checkBillInfo(billInfo.getBH(), newBilllInfo -> {
            intoBillInfo(newBilllInfo);
        });
    }

    /**
     * An empty result list becomes the error "无效的账单号" with code -1; the callback runs only on
     * success and may be null.
     */
    private void checkBillInfo(String billNO, UtilCallback<BillInfo> utilCallback) {
        new HttpAsyncTask<Void, Void, BillInfo>(activity) {

            @Override
            protected HttpResult<BillInfo> doInBackground() {
                HttpResult<String> httpResult = HttpAccess.getBillInfoByBillNO(getOperatorSession(), billNO);
                if (httpResult.isSuccess()) {
                    XMLHead head = XMLHead.parse(httpResult.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> tempList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        if (tempList.size() > 0) {
                            return new HttpResult<>(tempList.get(0));
                        }
                        return getErrorResult(-1, "无效的账单号");
                    } else {
                        return getErrorResult(-1, head.ResultMsg);
                    }
                } else {
                    return getErrorResult(httpResult.getCode(), httpResult.getMsg());
                }
            }

            @Override
            protected void onSuccess(BillInfo result) {
                if (utilCallback != null) {
                    utilCallback.callback(result);
                }
            }
        }.setProgressMsg("检查账单状态中...").execute();
    }

    /**
     * A bill flagged SFYJ opens the checkout-notice screen; any other bill opens self-service
     * ordering with it.
     */
    final void intoBillInfo(BillInfo billInfo) {
        if (billInfo.isSFYJ()) {
            CpffSelfServiceNotifyCheckOutActivity.into(activity, billInfo);
        } else {
            ExActivity context = CpffMainDishListHandlerSelfServiceNormal.this.activity;
            CpffSelfServiceActivity.into(context, null, OpenBillInfo.create(billInfo));
        }
    }

    /**
     * Created on first use and then kept, so later changes to the operator settings do not reach
     * it.
     */
    private Session mOperatorSession;

    private Session getOperatorSession() {
        if (mOperatorSession == null) {
            String operator = CpffSettingFragment.get_cpff_self_service_operator();
            String operatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
            mOperatorSession = new Session(operator, operatorPwd);
        }
        return mOperatorSession;
    }

    /**
     * Opens the operator action through the balance-mode helper with the cached operator session.
     */
    public void on_operator_enter_btn_click() {
        CpffMainDishListHandlerSelfServiceBalance.on_ss_operator_btn_click(activity, getOperatorSession());
    }

    /**
     * Acts on the bill list from the latest poll; null or empty gives the "无账单" toast.
     */
    public void on_ss_call_waiter_pay_btn_click() {
        on_ss_call_waiter_pay_btn_click(activity, mNotifyPayList);
    }

    /**
     * Does nothing until loadData has set parameters; the static overload pays the first bill of
     * the polled list.
     */
    public void on_ss_self_pay_btn_click() {
        if (mParam == null) {
            return;
        }
        on_ss_self_pay_btn_click(activity, mParam, mNotifyPayList);
    }

    /**
     * Alias so the ss_operator_btn click behaves like the operator entry button.
     */
    public void on_ss_operator_btn_click() {
        on_operator_enter_btn_click();
    }

    /**
     * Alias so the ss_dish_list_btn click shows the taken-dish information.
     */
    public void on_ss_dish_list_btn_click() {
        on_cpff_take_dish_info_btn_click();
    }

    /**
     * Needs loaded parameters because the request type comes from them.
     */
    public void on_ss_customer_request_btn_click() {
        if (mParam == null) {
            return;
        }
        CpffMainDishListHandlerSelfServiceBalance.on_customer_request_btn_click(activity, mParam);
    }

    /**
     * Needs loaded parameters and a set table. With no known bills, an authorisation dialog
     * collects a session and diner count, the table is opened and ordering starts on the new bill;
     * otherwise an existing bill is chosen.
     */
    public void on_ss_start_dish_btn_click() {
        if (mParam == null) {
            return;
        }
        String tableNO = checkSetTableNo();
        if (tableNO == null) {
            return;
        }
        if (mNotifyPayList == null || mNotifyPayList.size() <= 0) {
            CpffSelfServiceAuthOpenTableDialog.show(activity, (session, diningCount) -> {
                String tableMc = CpffSettingFragment.get_cpff_self_service_table_name();
                // The diner count is turned into a string by concatenation before opening the
                // table.
                UtilOpenDishTable.open(activity, session, tableNO, tableMc, "", null, null, "" + diningCount, true, billInfo -> {
                    CpffSelfServiceActivity.into(activity, null, billInfo);
                });
            });
        } else {
            //已有账单时先选择账单再进入点菜
            selectBillAndIntoSelectDish(mNotifyPayList);
        }
    }

    /**
     * Several bills show a picker labelled with bill numbers, one goes straight in, and an empty
     * list does nothing; the caller only passes a non-empty list.
     */
    private void selectBillAndIntoSelectDish(List<BillInfo> notifyPayList) {
        if (notifyPayList.size() > 1) {
            String[] items = new String[notifyPayList.size()];
            for (int i = 0; i < notifyPayList.size(); i++) {
                items[i] = "账单(" + notifyPayList.get(i).getBH() + ")";
            }
            AlertUtil.selectItem(activity, "请选择账单", items, (dialog, which) -> {
                BillInfo billInfo = notifyPayList.get(which);
                intoBillInfoSelectDish(billInfo);
            });
        } else if (notifyPayList.size() == 1) {
            intoBillInfoSelectDish(notifyPayList.get(0));
        }
    }

    /**
     * The table check yields a string array whose index 1 is the table number; if no bill is then
     * found, the alert names mTable or falls back to that number.
     */
    public void on_cpff_take_dish_info_btn_click() {
        CpffMainDishListHandlerSelfServiceUtil.checkTableState(activity, result -> {
            String tableNO = result[1];
            CpffMainDishListHandlerSelfServiceUtil.checkAndSelectBill(activity, getOperatorSession(), tableNO, result1 -> {
                if (result1 != null) {
                    CpffSelfServiceBillDishListActivity.into(activity, null, result1);
                } else {
                    AlertUtil.alert(activity, (mTable != null ? mTable.getMc() : tableNO) + "没有找到账单.");
                }
            });
        });
    }

    static public class Holder implements VHolder {
        public View single_bill_mode;
        public View cpff_setting_btn;
        @VInjectClick
        public View ss_self_pay_btn;
        public View reserve_enter_btn;
        public View ll_server_enter_btn;
        public TextView top_bar_left_title;
        public View dish_category_btn;
        public View intelligent_call_dish_btn;
        public View mine_dish_list_btn_c;
        public View top_bar_container;
        public View bottom_bar_container;
        public View mine_dish_list_btn;
        public View dish_category_list_box;
        @VInjectClick
        public View cpff_take_dish_info_btn;
        @VInjectClick
        public View operator_enter_btn;
        public View login_btn;

        @VInjectClick
        public View ss_start_dish_btn;

        @VInjectClick
        public View ss_customer_request_btn;
        @VInjectClick
        public View ss_operator_btn;
        @VInjectClick
        public View ss_dish_list_btn;

        @VInjectClick
        public View refresh_bill_info_btn;

        public View single_bill_welcome_text;
        public View single_bill_welcome_text1;

        @VInjectClick
        public View ss_call_waiter_pay_btn;

        public LinearLayout into_bill_info_c;

        public TextView welcome_text_sf_v2;
        public TextView tv_title;
        public TextView tv_timer;
        public TextView tv_customer_request_btn;
        public TextView tv_title_center;

        public View rl_no_image;
        public SliderLayout slider;

    }

}
