/*
 * Runs a bottom-anchored dialog where staff take a deposit on a reservation, watch a pending
 * online payment, or cancel or refund the deposit. Calling show builds the view each time, so
 * setReserve must come first, because loading reads mReserve. The deposit status from the server
 * decides which button row and area are visible: no deposit shows the payment grid, status "0"
 * shows the paid amount, and status "5" shows a QR code and starts polling. The flag mChanged
 * records that server-side deposit state changed, and the close callback fires after the dialog is
 * cancelled.
 */
package com.telnevex.iorder.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.core.viewinject.VInjectItemClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.utils.BitmapUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.QrImageCreator;
import com.telnevex.iorder.v3model.AddReserveDepositResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class IOrderReserveDetailDepositDialog extends Dialog {

    /**
     * View fields are bound by name through InjectHandler; the public on_<field>_click and
     * on_gv_payments_item_click methods below match the annotated field names, and nothing in this
     * class calls them directly.
     */
    public static class Holder implements VHolder {

        public EditText et_amount;
        public EditText et_remark;
        public EditText et_invoice_no;

        @VInjectItemClick
        public GridView gv_payments;

        public View ll_pay_area;
        public View ll_query_area;
        public View ll_btn_no_pay;
        public View ll_btn_paying;
        public View ll_btn_payed;
        public ImageView iv_2dcode;

        public LinearLayout ll_reserve_payments;

        @VInjectClick
        public View btn_close;
        @VInjectClick
        public View btn_pay_btn;
        @VInjectClick
        public View btn_query_btn;

        @VInjectClick
        public View btn_cancel_btn;

        @VInjectClick
        public View btn_refund_btn;

    }

    private Holder holder;
    private ExActivity activity;
    private Reserve mReserve;
    private IOrderReserveDetailDepositPaymentAdapter paymentAdapter;
    private UtilCallback<IOrderReserveDetailDepositDialog> mCloseCallback;
    /**
     * Set after any successful add or cancel, or when a poll finds the deposit paid or gone;
     * callers read it through isChanged after closing.
     */
    private boolean mChanged = false;
    /**
     * The QR bitmap currently on screen, kept so it can be released before a new one replaces it.
     */
    private Bitmap mShowQrImage;

    public IOrderReserveDetailDepositDialog(ExActivity activity) {
        super(activity);
        this.activity = activity;
    }


    @Override
    public void show() {
        // init runs on every show, so the window setup and the deposit query are redone each time
        // the dialog opens.
        init();
        super.show();
    }

    protected void init() {
        Window win = getWindow();
        // requestFeature has to come before setContentView, which is why onCreate is called only
        // after it.
        win.requestFeature(Window.FEATURE_NO_TITLE);

        onCreate();

        // Zero decor padding plus MATCH_PARENT width lets the sheet span the full screen width,
        // and the transparent background lets the layout's own shape show.
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.BottomInAndOutStyle;
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        // With outside touches ignored here and back consumed in onKeyDown, the dialog closes only
        // through its own buttons or the payment flow.
        setCancelable(false);
    }

    private void onCreate() {
        setContentView(R.layout.activity_iorder_reserve_detail_deposit_dialog);

        // Holder must be bound before loadPayedList, because the result handler writes to holder
        // views.
        holder = InjectHandler.init(this, Holder.class);

        final List<Payment> payments = DishListDataHandler.getPaymentList();
        onLoadPayments(filterPayments(payments));
        loadPayedList();
    }

    private void loadPayedList() {
        final String depositNo = mReserve.getDeposit_no();

        // An empty deposit number means no deposit exists yet, so the unpaid state is shown
        // without a network call.
        if (StringUtil.isEmpty(depositNo)) {
            onGetReserveDepositResult(null);
        } else {
            queryReserveDeposit(activity, mReserve.getId(), true, "加载中...", this::onGetReserveDepositResult);
        }
    }

    /**
     * The callback runs only from onSuccess; a failed request never reaches it, so with showError
     * false a failure is silent and any polling chain waiting on it ends.
     */
    static void queryReserveDeposit(final ExActivity activity,
                                    final Integer reserveId,
                                    final boolean showError,
                                    final String progressMsg,
                                    final UtilCallback<AddReserveDepositResult> callback) {
        final String reserveIdStr = String.valueOf(reserveId);
        new HttpAsyncTask<Void, Void, AddReserveDepositResult>() {
            @Override
            protected HttpResult<AddReserveDepositResult> doInBackground() {
                return HttpAccess.queryReserveDeposit(reserveIdStr);
            }

            @Override
            protected void onSuccess(AddReserveDepositResult result) {
                callback.callback(result);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                if (showError) {
                    AlertUtil.alert(activity, errMsg, (dialog, which) -> dialog.cancel());
                }
            }
        }.setProgressMsg(progressMsg).execute();
    }

    /**
     * All five areas are hidden first, then one combination is shown; a status other than null,
     * "0" or "5" leaves every area hidden.
     */
    final void onGetReserveDepositResult(AddReserveDepositResult result) {
        holder.ll_btn_no_pay.setVisibility(View.GONE);
        holder.ll_btn_payed.setVisibility(View.GONE);
        holder.ll_btn_paying.setVisibility(View.GONE);
        holder.ll_pay_area.setVisibility(View.GONE);
        holder.ll_query_area.setVisibility(View.GONE);

        if (result == null) {
            holder.ll_btn_no_pay.setVisibility(View.VISIBLE);
            holder.ll_pay_area.setVisibility(View.VISIBLE);
        } else if ("0".equals(result.getStatus())) {
            //已支付完毕
            holder.ll_btn_payed.setVisibility(View.VISIBLE);
            showPayedAmount(result);
        } else if ("5".equals(result.getStatus())) {
            holder.ll_btn_paying.setVisibility(View.VISIBLE);
            holder.ll_query_area.setVisibility(View.VISIBLE);
            // The old bitmap is released before a new QR replaces it, so repeated status-5 results
            // do not keep earlier codes alive.
            if (mShowQrImage != null) BitmapUtil.release(mShowQrImage);

            final int codeWidth = ViewUtils.dp2px(350);
            mShowQrImage = QrImageCreator.create(result.getPayUrl(), codeWidth);
            holder.iv_2dcode.setImageBitmap(mShowQrImage);
            // The first poll waits 10 seconds; later polls follow every 5 seconds from
            // startQueryPayResult.
            startQueryPayResult(10 * 1000);
            showPayedAmount(result);
        }
    }

    /**
     * Each poll schedules the next one only while the status is neither "0" nor null, and skips
     * work once the dialog is no longer showing. For example, "5" at 0 s leads to polls at 10 s,
     * 15 s and 20 s; when a poll returns "0", an alert appears and its OK closes the dialog.
     */
    private void startQueryPayResult(int delayedMills) {

        ExApplication.postDelayed(() -> {
            if (!isShowing()) return;
            queryReserveDeposit(activity, mReserve.getId(), false, null, result -> {
                if (result != null && "0".equals(result.getStatus())) {
                    AlertUtil.alert(activity, "付款成功", (dialog, which) -> {
                        mChanged = true;
                        cancelDialog();
                    }, false);
                } else if (result == null) {
                    // A null result is treated as the deposit no longer existing, so the dialog
                    // closes and reports a change.
                    mChanged = true;
                    cancelDialog();
                } else {
                    startQueryPayResult(5 * 1000);
                }
            });
        }, delayedMills);
    }


    private void showPayedAmount(AddReserveDepositResult result) {
        holder.ll_reserve_payments.removeAllViews();
        // The loop runs exactly once, so the list holds a single row for the one deposit result.
        for (int i = 0; i < 1; i++) {
            holder.ll_reserve_payments.addView(createPayedView(result));
        }
    }

    private View createPayedView(AddReserveDepositResult result) {
        final View view = View.inflate(activity, R.layout.activity_iorder_reserve_detail_deposit_payed_item, null);
        final TextView tvAmount = view.findViewById(R.id.tv_amount);
        tvAmount.setText(result.getAmount() + "元");

        final TextView tvPaymentItem = view.findViewById(R.id.tv_payment_item);
        tvPaymentItem.setText(result.getPaymentName());

        return view;
    }


    private void onLoadPayments(List<Payment> payments) {
        paymentAdapter = new IOrderReserveDetailDepositPaymentAdapter(activity, payments);
        holder.gv_payments.setAdapter(paymentAdapter);
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps list order, drops entries with an empty code, and keeps only codes starting with "101"
     * or "102"; for example, "1015" is kept and "2010" is dropped.
     */
    private List<Payment> filterPayments(List<Payment> payments) {
        List<Payment> result = new ArrayList<Payment>();
        for (Payment payment : payments) {
            if (StringUtil.isEmpty(payment.getBh())) {
                continue;
            }

            if (payment.getBh().startsWith("101") || payment.getBh().startsWith("102")) {
                result.add(payment);
            }
        }
        return result;
    }

    public void on_btn_close_click() {
        cancelDialog();
    }

    public void on_gv_payments_item_click(int position) {
        // Picking a method is blocked while the reserve already carries a deposit number, because
        // that deposit must be cancelled first.
        if (StringUtil.isNotEmpty(mReserve.getDeposit_no())) {
            AlertUtil.toast("请先取消订金后再支付");
            return;
        }
        paymentAdapter.checked(position);
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true once the request has started, not when it succeeds. Text that fails to parse,
     * such as "" or "abc", becomes zero and is rejected; "0.00" is rejected too, because compareTo
     * ignores scale where equals would not.
     */
    private boolean addReserveDeposit(Payment payment, final UtilCallback<AddReserveDepositResult> successCallback) {
        BigDecimal amount;
        final String amountStr = holder.et_amount.getText().toString();
        try {
            amount = new BigDecimal(amountStr);
        } catch (Exception e) {
            amount = BigDecimal.ZERO;
        }

        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
            AlertUtil.toast("请输入正确的付款金额");
            return false;
        }

        // The amount is checked before the payment method, so a bad amount is reported first.
        if (payment == null) {
            AlertUtil.toast("请选择付款方式！");
            return false;
        }

        final String invoiceNo = holder.et_invoice_no.getText().toString().trim();
        final String remark = holder.et_remark.getText().toString().trim();
        final String reserveId = String.valueOf(mReserve.getId());
        // The parsed amount is copied into a final local because the anonymous task needs it.
        final BigDecimal fAmount = amount;
        new HttpAsyncTask<Void, Void, AddReserveDepositResult>(activity) {
            @Override
            protected HttpResult<AddReserveDepositResult> doInBackground() {
                return HttpAccess.addReserveDeposit(reserveId, payment.getBh(), fAmount, invoiceNo, remark);
            }

            @Override
            protected void onSuccess(AddReserveDepositResult result) {
                // The flag is set before the callback runs, so a close triggered inside the
                // callback already reports a change.
                mChanged = true;
                successCallback.callback(result);
            }
        }.setProgressMsg("正在请求...").execute();

        return true;
    }


    public void on_btn_pay_btn_click() {
        final Payment payment = paymentAdapter.getSelectedItem();
        // The boolean result is ignored; on invalid input the toasts are the only feedback.
        addReserveDeposit(payment, result -> {
            // A deposit paid at once closes the dialog; any other status goes to
            // onGetReserveDepositResult, where "5" brings up the QR code and polling.
            if ("0".equals(result.getStatus())) {
                //已支付完毕
                mChanged = true;
                cancelDialog();
            } else {
                onGetReserveDepositResult(result);
            }
        });
    }

    private void cancelDialog() {
        // cancel runs before the callback, so the callback sees a closed dialog and a final
        // isChanged value.
        cancel();
        if (mCloseCallback != null) {
            mCloseCallback.callback(this);
        }
    }

    public void on_btn_refund_btn_click() {
        // Refund asks for confirmation and then makes the same server call as the cancel button,
        // with only the progress text differing.
        AlertUtil.confirm(activity,
                "确定要执行退订金操作吗？ 微信支付宝等在线付款的金额将原路退回。", (dialog, which) -> cancelReserveDeposit("退订金中..."));
    }

    public void on_btn_cancel_btn_click() {
        cancelReserveDeposit("取消支付中...");
    }


    /**
     * Works like one poll step but shows errors, and on status "5" it only toasts without
     * scheduling another query.
     */
    public void on_btn_query_btn_click() {
        queryReserveDeposit(activity, mReserve.getId(), true, "查询中...", result -> {
            if (result != null && "0".equals(result.getStatus())) {
                AlertUtil.alert(activity, "付款成功", (dialog, which) -> {
                    mChanged = true;
                    cancelDialog();
                }, false);
            } else if (result == null) {
                mChanged = true;
                cancelDialog();
            } else {
                if ("5".equals(result.getStatus())) {
                    //user pay
                    AlertUtil.toast("用户支付中");
                }
            }
        });
    }

    private void cancelReserveDeposit(String progressMsg) {
        final String reserveId = String.valueOf(mReserve.getId());
        new HttpAsyncTask<Void, Void, String>(activity) {

            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.cancelReserveDeposit(reserveId);
            }

            @Override
            protected void onSuccess(String result) {
                // On success the dialog closes; on failure it stays open in its current state.
                mChanged = true;
                cancelDialog();
            }
        }.setProgressMsg(progressMsg, 300).execute();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the dialog shows, so it cannot be dismissed by the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowing()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must be called before show, because init reads the reserve id and deposit number; it returns
     * this for chaining.
     */
    public IOrderReserveDetailDepositDialog setReserve(Reserve reserve) {
        this.mReserve = reserve;
        return this;
    }

    public IOrderReserveDetailDepositDialog setCloseCallback(UtilCallback<IOrderReserveDetailDepositDialog> callback) {
        this.mCloseCallback = callback;
        return this;
    }

    public boolean isChanged() {
        return mChanged;
    }
}
