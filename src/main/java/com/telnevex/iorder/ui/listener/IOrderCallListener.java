/*
 * Shows a floating overlay card with the caller's customer and VIP-card details while a phone call
 * rings, and tracks the last few callers. The ringing callback records the number, looks up the
 * customer over HTTP, then fills and re-adds one shared root view in the window manager. The
 * hang-up callback starts a one-second countdown on the reserve button that closes the card after
 * 30 ticks, and may request a hang-up SMS. A show counter shared by both paths stops countdowns
 * for cards that have since been replaced, and a static, synchronized map holds the recent-call
 * list that other screens read.
 */
package com.telnevex.iorder.ui.listener;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.DateUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.call.CallListener;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.IOrderReserveDetailActivity;
import com.telnevex.iorder.ui.IOrderReserveMainActivity;
import com.telnevex.iorder.utils.ExceptionUtils;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.v3model.Customer;
import com.telnevex.iorder.v3model.CustomerInfo;
import com.telnevex.iorder.v3model.PhoneCallCustomerInfo;
import com.telnevex.iorder.v3model.VipCard;
import com.qualenix.logger.Log;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton call listener: one inflated view, holder and layout params are built once and reused
 * for every call.
 */
public class IOrderCallListener implements CallListener {

    private static final String TAG = IOrderCallListener.class.getSimpleName();
    private View mRootView;
    private WindowManager mWindowManager;

    //显示窗口的唯一ID
    private AtomicInteger mShowWindowId = new AtomicInteger(0);

    private Holder mViewHolder;

    private Context mContext;

    private static IOrderCallListener INS = null;

    //最近的来电
    final private static LinkedHashMap<String, PhoneCallCustomerInfo> mRecentPhoneCallList = new LinkedHashMap<>();

    private IOrderCallListener(Context context) {
        mContext = context.getApplicationContext();
        mRootView = View.inflate(mContext, R.layout.iorder_call_float, null);
        // Fills the holder's view fields from the inflated root view, so the holder is ready
        // before any callback touches it.
        mViewHolder = InjectHandler.init(this, mRootView, Holder.class);
        mViewLayoutParams = createViewLayoutParams();
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mSystemParam = SystemParamLoader.read();
    }

    private WindowManager.LayoutParams mViewLayoutParams;

    private SystemParam mSystemParam;

    /**
     * Reads the system parameters lazily, so a null left by clearCache triggers a fresh load on
     * the next use.
     */
    public SystemParam getSystemParam() {
        if (mSystemParam == null)
            mSystemParam = SystemParamLoader.read();
        return mSystemParam;
    }

    public static void clearCache() {
        // Does nothing before the first getInstance; otherwise it only drops the cached parameters
        // and the next read reloads them.
        if (INS != null)
            INS.mSystemParam = null;
    }

    /**
     * Overlay window params: not focusable and not touch-modal, so touches outside the card reach
     * the app below it. The card spans the full width, wraps its height and sits top-centred 90 dp
     * down, e.g. 270 px at density 3.
     */
    private WindowManager.LayoutParams createViewLayoutParams() {
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later use this numeric window type; older versions use the
            // system-alert type.
            result.type = 2038;
        } else {
            result.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        result.format = PixelFormat.RGBA_8888;
        result.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        ExApplication.scaleDensity(mContext.getResources());
        result.width = ViewGroup.LayoutParams.MATCH_PARENT;
        result.height = WindowManager.LayoutParams.WRAP_CONTENT;
        result.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        result.y = (int) (90 * mContext.getResources().getDisplayMetrics().density);
        return result;
    }


    /**
     * Lazily creates the singleton; only the first caller's context is used, and later calls
     * return the same instance whatever context they pass.
     */
    public static CallListener getInstance(Context context) {
        if (INS != null)
            return INS;
        INS = new IOrderCallListener(context);
        return INS;
    }

    @Override
    public void onHungUp(String phoneNumber) {
        Log.d(TAG, "onHungUp: " + phoneNumber);
        // Runs once a second: each tick shows the remaining seconds on the reserve button, then
        // counts down. Ticks show 30 down to 1, and the tick that shows 1 drops the count to 0 and
        // closes the card, about 31 seconds after hang-up.
        TagRunnable<Integer> closePopupWindowTask = new TagRunnable<Integer>() {
            private int currentLeftSec = 30;

            @Override
            public void run() {
                Integer currentShowId = mShowWindowId.get();
                // Removes any pending post of this runnable before it decides whether to post
                // itself again.
                ExApplication.removeCallback(this);
                // Stops quietly if a newer card has been shown since hang-up or the card is
                // already gone.
                if (currentShowId.equals(getTag()) && mRootView.isShown()) {
                    mViewHolder.btn_reserve.setText("去预订(" + (currentLeftSec--) + "s)");
                    if (currentLeftSec < 1) {
                        closePopupView();
                    } else {
                        ExApplication.postDelayed(this, 1000);
                    }
                }
            }
        };
        closePopupWindowTask.setTag(mShowWindowId.get());
        ExApplication.postDelayed(closePopupWindowTask, 1000);

        checkSendHungUpMsg(phoneNumber);
    }

    private void checkSendHungUpMsg(final String phoneNumber) {

        // Sends the hang-up SMS only when all three gates pass: booking mode is on, the number
        // counts as a mobile number, and the parameter EnableHangUpSms equals "1".
        if (!UtilPackage.isBooking())
            return;

        if (StringUtil.isNotMobile(phoneNumber))
            return;

        SystemParam systemParam = getSystemParam();
        if (systemParam == null || !"1".equals(systemParam.EnableHangUpSms))
            return;

        new HttpAsyncTask<Void, Void, Void>() {
            @Override
            protected HttpResult<Void> doInBackground() {
                return HttpAccess.sendHangupSms(phoneNumber);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                AlertUtil.toast(errMsg);
            }

            @Override
            protected void onSuccess(Void o) {
                AlertUtil.toast("已发送挂机短信");
            }
        }.execute();
    }

    /**
     * Removing a view that is not attached throws, and that is ignored, so this serves both to
     * close the card and to reset it before addView.
     */
    private void closePopupView() {
        try {
            mWindowManager.removeView(mRootView);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onOffHook(String phoneNumber) {
        Log.d(TAG, "onOffHook: " + phoneNumber);
    }

    @Override
    public void onRinging(String phoneNumber) {
        onReceiveCall(phoneNumber);
    }

    private void onReceiveCall(final String phoneNumber) {
        Log.d(TAG, "onRinging: " + phoneNumber);
        // Records the call before the lookup, so the number appears in the recent list even if the
        // request fails.
        addToRecentCall(phoneNumber, null);

        new HttpAsyncTask<Void, Void, CustomerInfo>() {
            @Override
            protected HttpResult<CustomerInfo> doInBackground() {
                return HttpAccess.getCustomer(phoneNumber);
            }

            @Override
            protected void onSuccess(CustomerInfo customer) {
                onRingingGetCustomerInfo(phoneNumber, null, customer);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                AlertUtil.toastLong(errMsg);
                onRingingGetCustomerInfo(phoneNumber, errMsg, null);
            }
        }.execute();

    }

    /**
     * Because the root view is shared between calls, every section is hidden and the button text
     * reset first, and only the sections the data supports are shown again.
     */
    private void onRingingGetCustomerInfo(String phoneNumber, String errMsg, CustomerInfo customerInfo) {
        // Second recording of the same number: the entry is refreshed with the looked-up customer,
        // or keeps an earlier customer if this lookup returned none.
        addToRecentCall(phoneNumber, customerInfo);

        Holder holder = mViewHolder;
        holder.tv_phone_number.setText(phoneNumber);
        holder.rl_customer_info_box.setVisibility(View.GONE);
        holder.tv_error_message.setVisibility(View.GONE);
        holder.rl_customer_labels_box.setVisibility(View.GONE);

        holder.ll_vip_box.setVisibility(View.GONE);
        holder.btn_reserve.setText("去预订");

        VipCard vipCard = null;
        if (customerInfo != null) {
            Customer c = customerInfo.getCustomer();
            holder.rl_customer_info_box.setVisibility(View.VISIBLE);
            holder.tv_customer_name.setText(c.getName());
            // An empty sex shows the unknown label, the male value shows the "Mr." form, and any
            // other value shows "Ms.".
            String customerGender = StringUtil.isEmpty(c.getSex()) ? "未知" : ("男".equals(c.getSex()) ? "先生" : "女士");
            holder.tv_customer_gender.setText(customerGender);

            String labels = c.getLabel();
            if (StringUtil.isNotEmpty(labels)) {
                holder.rl_customer_labels_box.setVisibility(View.VISIBLE);
                // Clears chips left from the previous call before adding new ones.
                holder.fl_customer_labels.removeAllViews();
                // Labels are comma-separated and empty pieces are skipped, e.g. "a,,b" yields two
                // chips.
                for (String label : labels.split(",")) {
                    if (StringUtil.isNotEmpty(label)) {
                        Object obj = View.inflate(mContext, R.layout.iorder_call_float_label, null);
                        ((TextView) obj).setText(label);
                        holder.fl_customer_labels.addView((View) obj, labelLayoutParams());
                    }
                }
            }
        } else {
            holder.tv_error_message.setVisibility(View.VISIBLE);
            if (StringUtil.isNotEmpty(errMsg)) {
                holder.tv_error_message.setText(errMsg);
            } else {
                // Reached when the lookup succeeds but returns no customer, since errMsg is null
                // only on the success path.
                holder.tv_error_message.setText("来电号码未注册");
            }
        }

        if (customerInfo != null)
            vipCard = customerInfo.getFirstVipCard();

        if (vipCard != null) {
            holder.ll_vip_box.setVisibility(View.VISIBLE);
            holder.tv_customer_total_balance.setText(BigDecimalDisplay.toYuan(vipCard.getBalance()));
            holder.tv_customer_vip_type.setText(vipCard.getCardTypeName());
            holder.tv_customer_total_recharge.setText(BigDecimalDisplay.toYuan(vipCard.getTotalRechargeAmount()));
            holder.tv_customer_total_consume.setText(BigDecimalDisplay.toYuan(vipCard.getTotalConsumptionAmount()));
            holder.tv_customer_total_times.setText(vipCard.getConsumptionTimes() + "次");
            // Converts the last consumption time from seconds precision to minutes; an empty
            // result shows the never-consumed text.
            String showLastConsumptionTime = DateUtil.convert(vipCard.getLastConsumptionTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
            if (StringUtil.isEmpty(showLastConsumptionTime)) {
                showLastConsumptionTime = "从未消费过";
            }
            holder.tv_customer_last_consume_time.setText(showLastConsumptionTime);
        }

        holder.btn_cancel.setOnClickListener(v -> {
            closePopupView();
        });

        holder.btn_close.setOnClickListener(v -> {
            closePopupView();
        });

        // Finishes both reservation screens, then after 200 ms opens the main reservation screen
        // and closes the card.
        holder.btn_reserve.setOnClickListener(v -> {
            ExitActivity.finishActivity(IOrderReserveMainActivity.class);
            ExitActivity.finishActivity(IOrderReserveDetailActivity.class);
            ExApplication.postDelayed(() -> {
                IOrderReserveMainActivity.into(mContext, true, rv -> {

                });
                closePopupView();
            }, 200);
        });

        // Bumping the id first makes any countdown still running from an earlier hang-up stop on
        // its next tick.
        mShowWindowId.incrementAndGet();
        // Detaches the view if an earlier card is still showing, so addView does not fail because
        // the view is already attached.
        closePopupView();
        try {
            mWindowManager.addView(mRootView, mViewLayoutParams);
        } catch (Exception ex) {
            // Only a permission-denied failure produces a toast asking for overlay permission;
            // other add failures are silently ignored.
            if (ExceptionUtils.getMessage(ex).contains("permission denied for window")) {
                AlertUtil.toast("请确认" + RUtils.getString(R.string.app_name) + "有悬浮窗权限");
            }
        }
    }

    /**
     * Re-inserting an existing number moves it to the end, so order always reflects the latest
     * call time. Since each call adds at most one entry, the size reaches at most six and the
     * eviction loop drops only the eldest entry.
     */
    private static void addToRecentCall(String phoneNumber, CustomerInfo customerInfo) {
        synchronized (mRecentPhoneCallList) {
            PhoneCallCustomerInfo newPhoneCallInfo = new PhoneCallCustomerInfo(phoneNumber, System.currentTimeMillis(), customerInfo);
            PhoneCallCustomerInfo phoneCallCustomerInfo = mRecentPhoneCallList.get(phoneNumber);
            if (newPhoneCallInfo.getCi() == null && phoneCallCustomerInfo != null)
                newPhoneCallInfo.setCi(phoneCallCustomerInfo.getCi());

            mRecentPhoneCallList.remove(phoneNumber);
            mRecentPhoneCallList.put(phoneNumber, newPhoneCallInfo);

            if (mRecentPhoneCallList.size() > 5) {
                for (String key : mRecentPhoneCallList.keySet()) {
                    mRecentPhoneCallList.remove(key);
                    if (mRecentPhoneCallList.size() <= 5)
                        break;
                }
            }
        }
    }

    /**
     * Returns null when nothing is recorded. Otherwise it walks from newest to oldest and keeps
     * calls newer than recentMin minutes, stopping at maxCnt; e.g. maxCnt 2 and recentMin 10 give
     * at most the two newest calls from the last ten minutes.
     */
    public static List<PhoneCallCustomerInfo> getRecentPhoneCallList(int maxCnt, int recentMin) {
        synchronized (mRecentPhoneCallList) {
            List<PhoneCallCustomerInfo> result = null;
            if (mRecentPhoneCallList.size() > 0) {
                List<String> allPhoneNumberList = new ArrayList<>(mRecentPhoneCallList.keySet());
                result = new ArrayList<>();

                long addAfterTime = (System.currentTimeMillis() - (recentMin * 60 * 1000));
                for (int i = allPhoneNumberList.size() - 1; i >= 0; i--) {
                    PhoneCallCustomerInfo phoneCallCustomerInfo = mRecentPhoneCallList.get(allPhoneNumberList.get(i));
                    if (phoneCallCustomerInfo.getCallTime() > addAfterTime)
                        result.add(phoneCallCustomerInfo);
                    if (result.size() >= maxCnt)
                        break;
                }
            }
            return result;
        }
    }

    /**
     * Each label chip gets a 5 dp margin on every side within the flow layout.
     */
    private FlowLayout.LayoutParams labelLayoutParams() {
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        int p = ViewUtils.getDipPx(mContext.getResources(), 5);
        layoutParams.setMargins(p, p, p, p);
        return layoutParams;
    }


    /**
     * Plain view references filled by InjectHandler.init; the numbered comments follow the card's
     * sections from top to bottom.
     */
    private static class Holder implements VHolder {
        private TextView tv_phone_number;

        //1.error_message
        private TextView tv_error_message;

        //2.customer_info
        private View rl_customer_info_box;
        private TextView tv_customer_name;
        private TextView tv_customer_gender;

        //3.labels
        private ViewGroup rl_customer_labels_box;
        private FlowLayout fl_customer_labels;

        //3.2.vip
        private View ll_vip_box;
        private TextView tv_customer_total_balance;
        private TextView tv_customer_vip_type;
        private TextView tv_customer_total_recharge;
        private TextView tv_customer_total_consume;
        private TextView tv_customer_total_times;
        private TextView tv_customer_last_consume_time;

        //4.button
        private TextView btn_cancel;
        private TextView btn_reserve;
        private TextView btn_close;
    }
}
