/*
 * A numeric keypad dialog for entering a quantity. The digit and dot keys append their label to
 * the text field, the add and subtract keys step the value by one with BigDecimal, and delete
 * drops the last character. The three alert buttons report the result through CallbackListener:
 * confirm passes the parsed value, "取消菜品" passes zero, and "新点" calls onNewDish. The Builder
 * creates the dialog first and then writes into its fields. mHolder is filled only in onCreate, so
 * the key handlers rely on the dialog having been created.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class CpffSelfServiceSelectDishDialog extends AlertDialog implements View.OnClickListener {

    private Activity activity;
    private  Holder mHolder;
    private Builder mParams;
    private CallbackListener mCallbackListener;
    /**
     * Used as the alert title when the parameters are built; it changes only through
     * Builder.setTitle, which also rebuilds the parameters.
     */
    private String title = "清输入";
    /**
     * Shown as the field hint, and also used as the value when the field is empty. With the
     * default "1", pressing add on an empty field gives "2".
     */
    private String textHint = "1";

    public CpffSelfServiceSelectDishDialog(Activity context, int themeResId, Builder builder) {
        super(context, themeResId);
        this.mParams = builder;
        this.activity = context;
        // The alert parameters, title included, are built here from the field values present at
        // construction, and again by Builder.setTitle.
        setAlertParams(activity, createAlertParams(context));
    }

    /**
     * The title is read when this runs, so changing it later has no effect unless this is called
     * again. Each call inflates a new copy of the keypad layout.
     */
    private AlertParams createAlertParams(Activity context) {
        //自助
        return new AlertDialog.Builder(context, 0)
                .setTitle(title)
                .setView(View.inflate(context, R.layout.cpff_self_service_dialog_select_dish, null))
                .setButtonMinHeight(55)

                .setPositiveButton("确定", (dialog, which) -> {
                            // Confirm runs the callback before DialogUtils.MakeCanCancelDialog,
                            // while the other two buttons call DialogUtils.MakeNotCancelDialog
                            // before their handler.
                            onConfirmBtnClicked();
                            DialogUtils.MakeCanCancelDialog(dialog);
                        }
                )
                .setNeutralButton("新点", (dialog, which) -> {
                            DialogUtils.MakeNotCancelDialog(dialog);
                            onNewDishBtnClicked();
                        }
                )
                .setNegativeButton("取消菜品", (dialog, which) -> {
                            DialogUtils.MakeNotCancelDialog(dialog);
                            onClearBtnClicked();
                        }
                ).setThemeVer(ThemeVer.V1)
                .getAlertParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        setAllViewsOnClickListener();

        // The hint is applied only here, so Builder.setTextHint must come before the dialog is
        // first created for the hint text to show.
        mHolder.text.setHint(textHint);
    }

    private void setAllViewsOnClickListener() {
        mHolder.close_btn.setOnClickListener(this);

        // Only fields whose declared type is exactly Button match, which are the digit, dot, add,
        // subtract and delete keys. The text field is a TextView and close_btn is a View, so
        // neither matches; that is why close_btn is registered separately above.
        for (Field field : Holder.class.getFields()) {
            if (field.getType().equals(Button.class)) {
                try {
                    ((Button) field.get(mHolder))
                            .setOnClickListener(this);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.key_add){
            onKeyAddBtnClicked();
        }else if (vid == R.id.key_mod){
            onKeyModBtnClicked();
        }else if (vid == R.id.key_del){
            onKeyDelBtnClicked();
        }else if (vid == R.id.close_btn){
            onCloseBtnClicked();
        }else {
            // Any other key, meaning the digits and the dot, falls through to the appending
            // handler.
            onKeyBtnClicked(v);
        }

    }

    /**
     * The trimmed label is appended with no validation, so "1" plus key "2" gives "12", and a
     * second dot is accepted here. Malformed text fails only when it is later parsed.
     */
    private void onKeyBtnClicked(View v) {
        if(v instanceof TextView){
            String tag = ((TextView) v).getText().toString();
            String text = mHolder.text.getText().toString();

            mHolder.text.setText(text + tag.trim());
        }
    }

    private void onCloseBtnClicked() {
        cancel();
    }

    /**
     * An empty field stays empty; otherwise one character is removed from the end.
     */
    private void onKeyDelBtnClicked() {
        String text = mHolder.text.getText().toString();
        if(text.length() > 0){
            text = text.substring(0,text.length() - 1);
        }
        mHolder.text.setText(text);
    }

    /**
     * The result is not clamped, so "3" becomes "2" and "0" becomes "-1". Text that BigDecimal
     * cannot parse, such as ".", throws, and the message is shown in an alert.
     */
    private void onKeyModBtnClicked() {
        try {
            String text = mHolder.text.getText().toString();
            if(text.length() == 0)
                text = textHint;

            BigDecimal bd = new BigDecimal(text);
            bd = bd.subtract(BigDecimal.ONE);
            mHolder.text.setText(bd.toString());
        }catch (Exception e){
            AlertUtil.alert(activity, e.getMessage());
        }
    }

    /**
     * "1.5" becomes "2.5". An empty field uses textHint, and a parse failure is reported through
     * AlertUtil.
     */
    private void onKeyAddBtnClicked() {
        try {
            String text = mHolder.text.getText().toString();
            if(text.length() == 0)
                text = textHint;

            BigDecimal bd = new BigDecimal(text);
            bd = bd.add(BigDecimal.ONE);
            mHolder.text.setText(bd.toString());
        }catch (Exception e){
            AlertUtil.alert(activity, e.getMessage());
        }
    }

    /**
     * Reports a quantity of zero to the listener. Any exception from the callback is shown as an
     * alert.
     */
    private void onClearBtnClicked() {
        try {
            if (mCallbackListener != null)
                mCallbackListener.onCallback(this, BigDecimal.ZERO);

        }catch (Exception e){
            AlertUtil.alert(activity, e.getMessage());
        }
    }

    private void onNewDishBtnClicked() {
        if (mCallbackListener != null){
            mCallbackListener.onNewDish(this);
        }
    }

    /**
     * With an empty field and the default hint, BigDecimal 1 is passed. Both parse errors and
     * callback exceptions end in an alert.
     */
    private void onConfirmBtnClicked() {
        try {
            String text = mHolder.text.getText().toString();
            if (text.length() == 0)
                text = textHint;

            BigDecimal bd = new BigDecimal(text);
            if (mCallbackListener != null)
                mCallbackListener.onCallback(this, bd);

        }catch (Exception e){
            AlertUtil.alert(activity, e.getMessage());
        }
    }

    public static class Builder {

        private CpffSelfServiceSelectDishDialog dialog;

        /**
         * The dialog exists from this point on, so every setter writes straight into its fields.
         * The dialog is also registered with DialogUtils.closeOnPause for this activity.
         */
        public Builder(ExActivity activity, int themeResId) {
            dialog = new CpffSelfServiceSelectDishDialog(activity, themeResId, this);
            DialogUtils.closeOnPause(activity, dialog);
        }

        public Builder setCancelable(Boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCallbackListener(CallbackListener l) {
            dialog.mCallbackListener = l;
            return this;
        }

        /**
         * The constructor already built the alert parameters with the old title, so they are
         * rebuilt here to pick up the new one.
         */
        public Builder setTitle(String title) {
            dialog.title = title;
            dialog.setAlertParams(dialog.activity, dialog.createAlertParams(dialog.activity));
            return this;
        }

        /**
         * The hint text is read in onCreate, but the handlers read the fallback value on each
         * press, so a later call still changes the fallback.
         */
        public Builder setTextHint(String textHint) {
            dialog.textHint = textHint;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }

    }

    /**
     * The reflective listener setup depends on these field types: every key is a public Button
     * field.
     */
    public static class Holder implements ViewHolder {
        public TextView text;

        public Button key_0;
        public Button key_1;
        public Button key_2;
        public Button key_3;
        public Button key_4;
        public Button key_5;
        public Button key_6;
        public Button key_7;
        public Button key_8;
        public Button key_9;

        public Button key_add;
        public Button key_mod;
        public Button key_del;

        public Button key_dot;
        public View close_btn;
    }

    /**
     * 回调
     */
    public interface CallbackListener {
        /**
         * remainWmCount is zero from "取消菜品", and the parsed field value from confirm.
         */
        void onCallback(Dialog dialog, BigDecimal remainWmCount);
        void onNewDish(Dialog dialog);
    }

}
