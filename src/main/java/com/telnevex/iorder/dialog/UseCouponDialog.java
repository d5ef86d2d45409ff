/*
 * Shows a dialog for redeeming a third-party coupon. The user picks a coupon type from a row of
 * radio buttons built from ThirdCouponType, then types or scans the coupon number. A query button
 * can fetch the number of usable coupons over HTTP. Dialogs are made through Builder, whose
 * confirm listener must be set before confirm is pressed. Confirm passes the number, the raw count
 * text and the selected type's account code to that listener, then closes the dialog. A delayed
 * Handler message focuses the number field and opens the keyboard.
 */
package com.telnevex.iorder.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.commons.ThirdCouponType;
import com.telnevex.iorder.ui.handler.QRCodeScanHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.view.LabelEditText;

import java.lang.ref.WeakReference;

public class UseCouponDialog extends AbDialog {
    private ExActivity mActivity;
    private Holder mHolder;
    private OnConfirmListener mOnConfirmListener;

    private UseCouponDialog(ExActivity activity, int theme) {
        super(activity, theme);
        this.mActivity = activity;
    }

    private UseCouponDialog(ExActivity activity) {
        this(activity, AlertDialog.resolveDialogTheme(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView; it is requested both on
        // the window and on the dialog.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_dialog_use_coupon);
        DialogUtils.setTitleDivider(this, 0.6f, Color.parseColor("#f8f8f8"));

        mHolder = InjectHandler.init(this, Holder.class);

        // Each button gets its index as view id and its account code as tag, which
        // getCurrentSelectAccountCode depends on. The first button starts checked and uses the
        // left background, and the last uses the right one. With a single type, only the i == 0
        // branch runs.
        mHolder.radio_group.removeAllViews();
        for (int i = 0; i < ThirdCouponType.values().length; i++) {
            ThirdCouponType type = ThirdCouponType.values()[i];
            RadioButton view = (RadioButton) View.inflate(getContext(), R.layout.iorder_dialog_use_coupon_item, null);
            view.setId(i);
            view.setText(type.getLabel());
            view.setTag(type.getAccount());
            view.setChecked(false);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.bg_use_coupon_left);
                view.setChecked(true);
            } else if (ThirdCouponType.values().length - 1 == i) {
                view.setBackgroundResource(R.drawable.bg_use_coupon_right);
            }
            mHolder.radio_group.addView(view);
        }

        // The 150 ms delay lets the layout settle before the keyboard opens. MyHandler holds the
        // dialog only weakly, so the pending message does not keep it alive.
        new MyHandler(this).sendEmptyMessageDelayed(0, 150);

        setCancelable(true);
    }

    public void on_fav_close_click() {
        on_btn_cancel_click();
    }

    public void on_btn_scan_click() {
        QRCodeScanHandler.scan(mActivity, text -> mHolder.edt_coupon_number.setText(text));
    }

    public void on_btn_cancel_click() {
        this.cancel();
    }

    public void on_btn_query_click() {
        String couponNumber = mHolder.edt_coupon_number.getContent();
        if (StringUtil.isEmpty(couponNumber)) {
            AlertUtil.toast(mActivity, "请填写优惠券号码！");
            return;
        }

        // The account code is read on the UI thread, before the background request starts.
        String accountCode = getCurrentSelectAccountCode();
        new HttpAsyncTask<Void, Void, Integer>(mActivity) {

            @Override
            protected HttpResult<Integer> doInBackground() {
                return HttpAccess.queryCouponCanUseCount(accountCode, couponNumber);
            }

            @Override
            protected void onSuccess(Integer count) {
                AlertUtil.toast("查询成功，可用：" + count);
                // On success, the count field is filled with the usable amount, which the user can
                // still change before confirming.
                mHolder.edt_coupon_count.setContent(String.valueOf(count));
            }
        }.setProgressMsg("正在查询...", 500)
                .execute();
    }

    public void on_btn_confirm_click() {
        String couponNumber = mHolder.edt_coupon_number.getContent();
        String useCountStr = mHolder.edt_coupon_count.getContent();

        if (StringUtil.isEmpty(couponNumber)) {
            AlertUtil.toast(mActivity, "请填写优惠券号码！");
            return;
        }

        int useCountInt;
        // An empty count is checked as 1, but the listener gets the raw text. For example, ""
        // passes as 1 and is sent as "", while "0", "-2" and "1.5" are rejected.
        if (StringUtil.isEmpty(useCountStr)) {
            useCountInt = 1;
        } else {
            try {
                useCountInt = Integer.valueOf(useCountStr);
            } catch (NumberFormatException e) {
                AlertUtil.toast(mActivity, "张数填写错误，只能是数字！");
                return;
            }
        }
        if (useCountInt <= 0) {
            AlertUtil.toast(mActivity, "使用张量必须大于0");
            return;
        }

        // A missing listener is a setup error and throws instead of closing quietly.
        if (this.mOnConfirmListener == null) {
            throw new RuntimeException("请调用 setOnConfirmListener()!");
        }
        String accountCode = getCurrentSelectAccountCode();
        this.mOnConfirmListener.onConfirm(couponNumber, useCountStr, accountCode);
        this.cancel();
    }

    private String getCurrentSelectAccountCode() {
        // One button is checked at creation, and the checked id equals the button's index, so the
        // lookup finds that button.
        View view = mHolder.radio_group.findViewById(mHolder.radio_group.getCheckedRadioButtonId());
        return (String) view.getTag();
    }

    /**
     * Only reachable through Builder.setConfirmListener.
     */
    private void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public static class Holder implements VHolder {
        @VInjectClick
        public TextView btn_cancel;
        @VInjectClick
        public TextView btn_confirm;
        @VInjectClick
        public TextView btn_query;
        @VInjectClick
        public ImageView btn_scan;
        @VInjectClick
        public TextView fav_close;
        public LabelEditText edt_coupon_number;
        public LabelEditText edt_coupon_count;
        public TextView tv_title;
        public RadioGroup radio_group;
    }

    public static class Builder {
        private UseCouponDialog dialog;

        public Builder(ExActivity activity) {
            dialog = new UseCouponDialog(activity);
        }

        public Builder setConfirmListener(OnConfirmListener onConfirmListener) {
            dialog.setOnConfirmListener(onConfirmListener);
            return this;
        }

        public void show() {
            dialog.show();
        }
    }

    public interface OnConfirmListener {
        void onConfirm(String couponNumber, String useCountStr, String accountCode);
    }

    private static class MyHandler extends Handler {
        WeakReference<UseCouponDialog> mDialog;

        private MyHandler(UseCouponDialog dialog) {
            this.mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            UseCouponDialog dialog = this.mDialog.get();
            // The dialog may have been collected before the message arrives; in that case nothing
            // happens.
            if (dialog != null) {
                SoftInputHandler.requestFocusAndShow(dialog.mHolder.edt_coupon_number.getEditText());
            }
        }
    }
}
