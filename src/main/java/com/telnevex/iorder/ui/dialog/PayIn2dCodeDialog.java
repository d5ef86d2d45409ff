/*
 * Shows a QR code for an online payment together with the amount, and lets the operator check
 * whether it has been paid. The Builder writes the URL, amount, title, bill and subject numbers
 * and listeners onto the dialog before show(), and onCreate renders the QR bitmap and fills the
 * views. Tapping the check button or the QR image queries the payment state through
 * PayOnlineHandler: a pending payment raises an alert, otherwise the success listener runs and the
 * dialog cancels. Cancelling recycles the bitmap through onCancel.
 */
package com.telnevex.iorder.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AbDialog;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.QrImageCreator;
import com.telnevex.iorder.utils.download.PayOnlineHandler;

import java.math.BigDecimal;

public class PayIn2dCodeDialog extends AbDialog implements DialogInterface.OnCancelListener {

    private BigDecimal payAmount;
    private Holder mHolder;
    private Bitmap bitmap;
    private OnClickListener mCancelBtnClickListener;
    private String code2dUrl;
    private String title;
    private String billNo;
    private String subjectNo;
    private AbProgressDialog checkPayStateProgressDialog = null;
    private OnClickListener onSuccessListener;
    private ExActivity activity;

    private PayIn2dCodeDialog(ExActivity context, int theme) {
        super(context, theme);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_pay_in_2dcode_dialog);
        mHolder = InjectHandler.init(this, Holder.class);
        // code2dUrl must be set before show(), since the bitmap is built from it once here.
        bitmap = QrImageCreator.create(code2dUrl, 255);
        // Registering the dialog as its own cancel listener means every cancel() path, from the
        // close button or a successful check, frees the bitmap.
        setOnCancelListener(this);

        if (StringUtil.isNotEmpty(this.title)) {
            mHolder.title.setText(this.title);
        }
        mHolder.iv_2dcode.setImageBitmap(bitmap);
        // payAmount is formatted through BigDecimalDisplay and, like the title, must be set before
        // show().
        mHolder.tv_pay_amount.setText(BigDecimalDisplay.toString(this.payAmount));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Skips a null bitmap or one that is already recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns true only when a showing progress dialog was cancelled; the finally block clears the
     * field in every case, including the false return.
     */
    private boolean closeCheckPayStateProgressDialog() {
        try {
            AbProgressDialog d = this.checkPayStateProgressDialog;
            if (d != null && d.isShowing()) {
                d.cancel();
            } else {
                return false;
            }
        } finally {
            this.checkPayStateProgressDialog = null;
        }
        return true;
    }

    /**
     * The click-marked fields pair by name with the on_<name>_click methods of this dialog; the
     * others are only filled for display.
     */
    private static class Holder implements VHolder {
        @VInjectClick
        public View close_btn;
        @VInjectClick
        public View check_pay_state_btn;
        public TextView title;
        @VInjectClick
        public ImageView iv_2dcode;
        public TextView tv_pay_amount;
    }

    public static class Builder {

        private PayIn2dCodeDialog dialog;

        private Builder(ExActivity context, int theme) {
            dialog = new PayIn2dCodeDialog(context, theme);
        }

        /**
         * Applies the light dialog theme and makes the dialog non-cancelable, so the back key does
         * not dismiss it and only the buttons close it.
         */
        public Builder(ExActivity context) {
            this(context, R.style.Theme_CPFF_Light_Dialog);
            dialog.setCancelable(false);
        }

        /**
         * show() triggers onCreate, so every setter that feeds the views must be called before it.
         */
        public Builder show() {
            dialog.show();
            return this;
        }

        public Builder setSuccessListener(OnClickListener listener) {
            dialog.onSuccessListener = listener;
            return this;
        }

        public Builder setCancelListener(OnClickListener listener) {
            dialog.mCancelBtnClickListener = listener;
            return this;
        }

        public Builder setCode2dUrl(String code2dUrl) {
            dialog.code2dUrl = code2dUrl;
            return this;
        }

        public Builder setPayAmount(BigDecimal payAmount) {
            dialog.payAmount = payAmount;
            return this;
        }

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setBillNO(String billNO) {
            dialog.billNo = billNO;
            return this;
        }

        public Builder setSubjectNo(String subjectNo) {
            dialog.subjectNo = subjectNo;
            return this;
        }
    }

    public void on_close_btn_click() {
        if (this.mCancelBtnClickListener != null) {
            // The cancel listener receives 1 as the which value, while the success listener
            // receives 0.
            this.mCancelBtnClickListener.onClick(this, 1);
        }
        this.cancel();
    }

    public void on_iv_2dcode_click() {
        // Tapping the QR image runs the same payment check as the check button.
        this.on_check_pay_state_btn_click();
    }


    public void on_check_pay_state_btn_click() {
        // Clears any leftover progress dialog before starting a new query.
        closeCheckPayStateProgressDialog();

        PayOnlineHandler.queryPayState(activity, billNo, subjectNo, "正在检查支付状态...", new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean haveWaitPayOrder) {
                // True means the order is still waiting for the customer; false is treated as
                // paid.
                if (haveWaitPayOrder) {
                    AlertUtil.alert(activity, "正在等待用户支付.");
                } else {
                    if (onSuccessListener != null) {
                        // The success listener runs before cancel(), so it sees the dialog still
                        // open and the bitmap not yet recycled.
                        onSuccessListener.onClick(PayIn2dCodeDialog.this, 0);
                    }
                    PayIn2dCodeDialog.this.cancel();
                }
            }
        });
    }
}
