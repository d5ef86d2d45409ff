/*
 * Presents a full-width signature pad where the user signs for a payment, with optional amount and
 * payment name shown on screen. Builder sets the amount, the payment name and the signed callback
 * before show. onCreate chooses one of two layouts by UtilPackage.isIOrder, binds the buttons and
 * sets a black pen of width 5. Confirming passes the callback a Base64 PNG of the signature, or
 * null when the pad was never touched. Clear wipes the pad, and close and cancel dismiss without
 * calling back.
 */
package com.telnevex.iorder.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.BitmapUtil;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.view.LinePathView;

public class SignNameDialog extends AbDialog implements View.OnClickListener {


    private String amount;
    private ExActivity activity;
    private LinePathView pathView;
    private View btnClear;
    private TextView  tvTitle;
    private View btnSure;
    private View btnClose;
    private View btnCancel;

    private String paymentName;

    private UtilCallback<String> mSignedListener;

    /**
     * Resolves the theme by its name through RUtils.
     */
    public SignNameDialog(ExActivity activity) {
        super(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog_FullScreen"));
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int res = R.layout.dialog_sign_name;
        if(UtilPackage.isIOrder()){
            res = R.layout.dialog_sign_name_iorder;
        }
        setContentView(res);
        Window dialogWindow = getWindow();

        // 获取对话框当前的参数值
        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        // Stretches the window to the full width; the transparent decor background below leaves
        // only the layout's own background visible.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(p);
        dialogWindow.getDecorView().setBackgroundColor(0);
        pathView = (LinePathView) findViewById(R.id.path_view);
        btnClear = findViewById(R.id.btn_clear);
        btnSure = findViewById(R.id.btn_sure);
        btnClose = findViewById(R.id.btn_close);
        btnCancel = findViewById(R.id.btn_cancel);
        TextView tvAmount = findViewById(R.id.tv_amount);
        // The amount replaces the layout's text only when it is non-empty.
        if(StringUtil.isNotEmpty(amount)) {
            tvAmount.setText(amount);
        }
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // With paymentName X the title becomes X followed by this text; the leading space
        // separates the two parts.
        String title = " 请签字";
        if(StringUtil.isNotEmpty(paymentName)) {
            title = paymentName + title;
        }
        tvTitle.setText(title);

        btnClear.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnSure.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        pathView.setPenColor(Color.BLACK);
        pathView.setPaintWidth(5);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear) {
            pathView.clear();
        } else if(v.getId() == R.id.btn_sure) {
            if(pathView.getTouched()) {
                // Encodes the bitmap first and recycles it afterwards to release its pixels, so
                // the bitmap must not be used after recycle.
                Bitmap bitmap = pathView.clearBlank(pathView.getCachedBitmap(), 10);
                String base64 = BitmapUtil.toBase64Png(bitmap);
                bitmap.recycle();
                // The callback runs before cancel, with the encoded signature or with null when
                // nothing was drawn.
                mSignedListener.callback(base64);
                cancel();
            } else {
                mSignedListener.callback(null);
                cancel();
            }
        } else if(v.getId() == R.id.btn_close) {
            // Close and cancel both dismiss without invoking the signed callback.
            cancel();
        } else if (v.getId() == R.id.btn_cancel) {
            cancel();
        }
    }

    /**
     * Shortcut for new Builder(activity).
     */
    public static Builder newBuilder(ExActivity activity) {
        return new Builder(activity);
    }

    public static class Builder {

        private SignNameDialog dialog;

        public Builder(ExActivity activity) {
            this.dialog = new SignNameDialog(activity);
            // Registers the dialog with the activity through DialogUtils.closeOnDestroy.
            DialogUtils.closeOnDestroy(activity, this.dialog);
        }

        public Builder setCancelable(Boolean isCancelable) {
            this.dialog.setCancelable(isCancelable);
            return this;
        }

        /**
         * Stored as given; onCreate shows it only when it is non-empty.
         */
        public Builder setNeedPayAmount(String needPayAmount) {
            this.dialog.amount = needPayAmount;
            return this;
        }

        public Builder setOnSignedListener(UtilCallback<String> listener){
            dialog.mSignedListener = listener;
            return this;
        }

        public Builder show(){
            dialog.show();
            return this;
        }

        public Builder setPaymentName(String paymentName){
            dialog.paymentName = paymentName;
            return this;
        }

    }
}
