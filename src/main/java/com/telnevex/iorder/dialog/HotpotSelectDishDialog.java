/*
 * Shows a numeric keypad dialog for entering a quantity, created and displayed through the nested
 * Builder, which holds the activity, title, hint, cancelable flag and result callback that the
 * dialog reads. The constructor builds the alert layout with a confirm button and a clear button;
 * onCreate then binds the keypad views into a Holder and registers the dialog as their click
 * listener. Digit and dot keys append to the text field, the add and minus keys step its number by
 * one, and confirm parses it as a BigDecimal for the callback. An empty field stands for the hint
 * value in the add, minus and confirm paths.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.FontInfo;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class HotpotSelectDishDialog extends AlertDialog {
    private Holder mHolder;
    private Builder mParams;

    private HotpotSelectDishDialog(Builder param, int theme) {
        super(param.activity, theme);
        // Must be assigned before createAlertParams runs, because that method reads the title from
        // mParams.
        this.mParams = param;
        // A null flag leaves the default cancel behaviour untouched; only an explicit Boolean from
        // the Builder is applied.
        if (this.mParams.cancelable != null) {
            this.setCancelable(mParams.cancelable);
        }

        this.setAlertParams(param.activity, createAlertParams(param.activity));
    }

    /**
     * The positive button confirms with the parsed number, the negative button reports zero, and
     * the title's right button cancels the dialog through DialogUtils.
     */
    private AlertParams createAlertParams(Activity activity) {
        return new AlertDialog.Builder(activity, 0)
                .setDialogPadding(5)
                .setView(View.inflate(activity, R.layout.core_dialog_hotpot_select_dish, null))
                .setButtonMinHeight(55)
                .setPositiveButton("确定", (dialog, which) -> onConfirmBtnClicked())
                .setNegativeButton("取消菜品", (dialog, which) -> onClearBtnClicked())
                .setTitle(this.mParams.title, null, RUtils.getColor(R.color.gray3), 16)
                .setTitleRightButton(RUtils.getString(R.string.fc_close), FontInfo.Custom, (dialog, which) -> {
                    DialogUtils.Cancel(dialog);
                })
                .setThemeVer(ThemeVer.V1)
                .getAlertParams();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder is filled from the decor view after super.onCreate, and it must exist before
        // the listeners and hint are set below.
        this.mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), HotpotSelectDishDialog.Holder.class);
        DialogUtils.setWidth(this, ViewUtils.dp2px(450), 0.9f);
        this.setAllViewsOnClickListener();
        // The hint doubles as the default value: when the field is empty, add, minus and confirm
        // parse this hint instead, "1" unless the Builder changed it.
        this.mHolder.text.setHint(mParams.textHint);
    }

    private void setAllViewsOnClickListener() {
        // key_add, key_mod and key_del are declared as View, so the field scan below would not
        // pick them up; they are registered here by name.
        this.mHolder.key_del.setOnClickListener(this);
        this.mHolder.key_add.setOnClickListener(this);
        this.mHolder.key_mod.setOnClickListener(this);
        // every Button field of the holder acts as an input key
        Field[] fields = HotpotSelectDishDialog.Holder.class.getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field f = fields[i];
            // Only fields whose declared type is exactly Button match, so the TextView field and
            // the View-typed keys are excluded.
            if (f.getType().equals(Button.class)) {
                try {
                    ((Button) f.get(this.mHolder)).setOnClickListener(this);
                } catch (IllegalAccessException e) {
                    // IllegalAccessException is checked, so it is rethrown unchecked instead of
                    // being declared on this method.
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * Any id other than the three special keys is treated as a character key.
     */
    protected void onClickOtherView(View v) {
        int vid = v.getId();
        if (vid == R.id.key_add) {
            this.onKeyAddBtnClicked();
        } else if (vid == R.id.key_mod) {
            this.onKeyModBtnClicked();
        } else if (vid == R.id.key_del) {
            this.onKeyDelBtnClicked();
        } else {
            this.onKeyBtnClicked(v);
        }
    }

    /**
     * Appends the trimmed key label; for example "1" followed by key "2" gives "12". Parsing is
     * left to add, minus and confirm.
     */
    private void onKeyBtnClicked(View v) {
        if (v instanceof TextView) {
            String txt = ((TextView) v).getText().toString();
            String textTxt = this.mHolder.text.getText().toString();
            this.mHolder.text.setText(textTxt + txt.trim());
        }
    }

    /**
     * An empty field stays empty.
     */
    private void onKeyDelBtnClicked() {
        String text = this.mHolder.text.getText().toString();
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }

        this.mHolder.text.setText(text);
    }

    private void onKeyModBtnClicked() {
        try {
            String text = this.mHolder.text.getText().toString();
            if (text.length() == 0) {
                text = mParams.textHint;
            }

            // Example: "3" becomes "2", and an empty field with the default hint "1" becomes "0".
            // Text BigDecimal cannot parse, such as "1..2", throws NumberFormatException, which
            // the catch shows in an alert while the field keeps its text.
            BigDecimal bigDecimal = new BigDecimal(text);
            bigDecimal = bigDecimal.subtract(BigDecimal.ONE);
            this.mHolder.text.setText(bigDecimal.toString());
        } catch (Exception ex) {
            AlertUtil.alert(mParams.activity, ex.getMessage());
        }
    }

    private void onKeyAddBtnClicked() {
        try {
            String text = this.mHolder.text.getText().toString();
            if (text.length() == 0) {
                text = mParams.textHint;
            }

            // Example: "2.5" becomes "3.5"; BigDecimal keeps the scale, so "2.50" becomes "3.50".
            BigDecimal bigDecimal = new BigDecimal(text);
            bigDecimal = bigDecimal.add(BigDecimal.ONE);
            this.mHolder.text.setText(bigDecimal.toString());
        } catch (Exception ex) {
            AlertUtil.alert(mParams.activity, ex.getMessage());
        }
    }

    /**
     * Reports zero without reading the field, and unlike confirm it does not call
     * DialogUtils.Cancel itself.
     */
    private void onClearBtnClicked() {
        try {
            if (this.mParams.mCallbackListener != null) {
                this.mParams.mCallbackListener.onCallback(this, BigDecimal.ZERO);
            }

        } catch (Exception ex) {
            AlertUtil.alert(mParams.activity, ex.getMessage());
        }
    }

    private void onConfirmBtnClicked() {
        try {
            String text = this.mHolder.text.getText().toString();
            if (text.length() == 0) {
                text = mParams.textHint;
            }

            // A parse failure jumps to the catch before the callback and Cancel, so the dialog
            // stays open with the error shown; an exception from the callback is also caught,
            // which likewise skips Cancel.
            BigDecimal bigDecimal = new BigDecimal(text);
            if (this.mParams.mCallbackListener != null) {
                this.mParams.mCallbackListener.onCallback(this, bigDecimal);
            }

            DialogUtils.Cancel(this);
        } catch (Exception ex) {
            AlertUtil.alert(mParams.activity, ex.getMessage());
        }
    }

    public interface CallbackListener {
        void onCallback(Dialog dialog, BigDecimal bigDecimal);
    }

    public static class Holder implements ViewHolder {
        public Button key_1;
        public Button key_2;
        public Button key_3;
        public Button key_4;
        public Button key_5;
        public Button key_6;
        public Button key_7;
        public Button key_8;
        public Button key_9;
        public Button key_0;
        public Button key_dot;
        public View key_add;
        public View key_mod;
        public View key_del;
        public TextView text;

        public Holder() {
        }
    }

    public static class Builder {
        private ExActivity activity;
        private HotpotSelectDishDialog.CallbackListener mCallbackListener;
        private Boolean cancelable;
        private String title = "请输入";
        /**
         * Serves both as the field's hint and as the value used when the field is empty.
         */
        private String textHint = "1";
        private int theme;

        public Builder(ExActivity activity, int theme) {
            this.activity = activity;
            this.theme = theme;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCallbackListener(HotpotSelectDishDialog.CallbackListener l) {
            this.mCallbackListener = l;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTextHint(String textHint) {
            this.textHint = textHint;
            return this;
        }

        /**
         * Creates the dialog with the Builder's theme and shows it at once.
         */
        public HotpotSelectDishDialog show() {
            HotpotSelectDishDialog d = new HotpotSelectDishDialog(this, this.theme);
            d.show();
            return d;
        }
    }
}
