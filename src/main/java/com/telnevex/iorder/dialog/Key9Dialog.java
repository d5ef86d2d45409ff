/*
 * Shows a numeric keypad dialog whose confirm, cancel and delete keys live in the inflated layout,
 * configured through the nested Builder. build() constructs the dialog and, when the context is an
 * ExActivity and notCloseOnPause was not called, registers it with DialogUtils.closeOnPause.
 * onCreate tags each digit and dot key with its character and routes every key to this dialog: a
 * click appends the tag, delete removes one character, and a long press on delete clears the
 * field. Confirm checks the input against the canNull setting and passes the text and hint to the
 * confirm listener, while cancel notifies its listener and then cancels the dialog.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.FontInfo;

public class Key9Dialog extends AlertDialog implements View.OnLongClickListener {

    private Holder mHolder;
    private Builder mParams;

    public interface CancelBtnClickListener {
        void onCancel(DialogInterface dialog);
    }

    /**
     * Receives the raw field text and its hint as strings; this dialog does no parsing, and it
     * does not close itself before or after this call.
     */
    public interface ConfirmBtnClickListener {
        void onConfirm(DialogInterface dialog, String text, String textHint);
    }

    public static class Builder {
        private CancelBtnClickListener mCancelBtnClickListener;
        private String mCancelText;
        private Boolean mCanInputDot;
        private Boolean mCanInputNull;
        private Boolean mCancelable;
        private Context mContext;
        private ConfirmBtnClickListener mConfirmBtnClickListener;
        private String mConfirmBtnText;
        /**
         * Passed unchanged to setInputType on the text field in onCreate.
         */
        private int mInputType = 1;
        /**
         * Set to true by the constructor only when the context is an ExActivity; build() reads it
         * to decide on closeOnPause.
         */
        private boolean mAddCloseOnPauseListener = false;
        private ExActivity mActivity;
        private String mHint;
        private String mText;
        private String mTitle;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * Defaults: dot input allowed, empty input rejected, and a non-blank hint.
         */
        public Builder(Context context, int theme) {
            this.mTitle = "请输入标题";
            this.mText = "";
            this.mHint = "请按数字键盘输入";
            this.mCanInputDot = Boolean.valueOf(true);
            this.mCanInputNull = Boolean.valueOf(false);
            this.mConfirmBtnText = "确定";
            this.mCancelText = "取消";
            this.mContext = context;
            if (context instanceof ExActivity) {
                this.mActivity = (ExActivity) context;
                this.mAddCloseOnPauseListener = true;
            }
        }

        /**
         * Takes effect only if called before build(), since the closeOnPause decision is made
         * there.
         */
        public Builder notCloseOnPause() {
            this.mAddCloseOnPauseListener = false;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setInputType(int inputType) {
            this.mInputType = inputType;
            return this;
        }

        public Builder setTextHint(String hint) {
            this.mHint = hint;
            return this;
        }

        public Builder setText(String text) {
            this.mText = text;
            return this;
        }

        /**
         * booleanValue() is called on this in onCreate, so it must not be set to null.
         */
        public Builder setCanDot(Boolean canDot) {
            this.mCanInputDot = canDot;
            return this;
        }

        public Builder setCanNull(Boolean canNull) {
            this.mCanInputNull = canNull;
            return this;
        }

        public Builder setConfirmBtnText(String text) {
            this.mConfirmBtnText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            this.mCancelText = text;
            return this;
        }

        public Builder setConfirmListener(ConfirmBtnClickListener confirmBtnClickListener) {
            this.mConfirmBtnClickListener = confirmBtnClickListener;
            return this;
        }

        public Builder setCancelListener(CancelBtnClickListener cancelBtnClickListener) {
            this.mCancelBtnClickListener = cancelBtnClickListener;
            return this;
        }

        public Key9Dialog show() {
            Key9Dialog dialog = build();
            dialog.show();
            return dialog;
        }

        /**
         * closeOnPause is registered here, before show() displays the dialog.
         */
        public Key9Dialog build() {
            Key9Dialog dialog = new Key9Dialog(this.mContext, 0, this);
            if (this.mContext instanceof ExActivity) {
                this.mActivity = (ExActivity) this.mContext;
                if (this.mAddCloseOnPauseListener) {
                    DialogUtils.closeOnPause(this.mActivity, dialog);
                }
            }
            return dialog;
        }
    }

    public static class Holder implements ViewHolder {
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
        public TextView key_cancel;
        public TextView key_confirm;
        public TextView key_del;
        public Button key_dot;
        public TextView text;
    }

    private Key9Dialog(Context context, int theme, Builder builder) {
        super(context, theme);
        this.mParams = builder;
        // Falls back to the Builder's mActivity when the context is not an Activity;
        // createAlertParams reads the title from mParams, which is assigned just above.
        Activity activity = context instanceof Activity ? (Activity) context : builder.mActivity;
        setAlertParams(activity, createAlertParams(activity));
        // Only an explicit Boolean changes cancelability; null keeps the default.
        if (builder.mCancelable != null) {
            setCancelable(builder.mCancelable.booleanValue());
        }
    }

    private AlertParams createAlertParams(Activity activity) {
        return new AlertDialog.Builder(activity, 0).setDialogPadding(5, 5, 5, 0).setView(View.inflate(activity, R.layout.core_dialog_key9, null)).setTitle(this.mParams.mTitle, null, Integer.valueOf(RUtils.getColor(R.color.gray3)), Integer.valueOf(16)).setTitleRightButton(RUtils.getString(R.string.fc_close), FontInfo.Custom, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.Cancel(dialog);
            }
        }).setThemeVer(ThemeVer.V1).getAlertParams();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window now = getWindow();
        DialogUtils.setWidth(this, ViewUtils.dp2px(500), 0.9f);
        this.mHolder = ViewHolderUtils.initViewHolder(now.getDecorView(), Holder.class);
        // The tag string is what onKeyValueClicked appends, so a key's visible label does not
        // affect input; key_del, key_cancel and key_confirm get no tag and are handled by id
        // instead.
        this.mHolder.key_0.setTag("0");
        this.mHolder.key_0.setOnClickListener(this);
        this.mHolder.key_1.setTag("1");
        this.mHolder.key_1.setOnClickListener(this);
        this.mHolder.key_2.setTag("2");
        this.mHolder.key_2.setOnClickListener(this);
        this.mHolder.key_3.setTag("3");
        this.mHolder.key_3.setOnClickListener(this);
        this.mHolder.key_4.setTag("4");
        this.mHolder.key_4.setOnClickListener(this);
        this.mHolder.key_5.setTag("5");
        this.mHolder.key_5.setOnClickListener(this);
        this.mHolder.key_6.setTag("6");
        this.mHolder.key_6.setOnClickListener(this);
        this.mHolder.key_7.setTag("7");
        this.mHolder.key_7.setOnClickListener(this);
        this.mHolder.key_8.setTag("8");
        this.mHolder.key_8.setOnClickListener(this);
        this.mHolder.key_9.setTag("9");
        this.mHolder.key_9.setOnClickListener(this);
        this.mHolder.key_dot.setTag(".");
        this.mHolder.key_dot.setOnClickListener(this);
        this.mHolder.key_del.setOnClickListener(this);
        // A long press on delete clears the whole field; see onLongClick.
        this.mHolder.key_del.setOnLongClickListener(this);
        this.mHolder.key_cancel.setOnClickListener(this);
        this.mHolder.key_confirm.setOnClickListener(this);
        this.mHolder.text.setText(this.mParams.mText);
        this.mHolder.text.setHint(this.mParams.mHint);
        // With canDot false the dot key is disabled, so no "." can be entered through the keypad.
        this.mHolder.key_dot.setEnabled(this.mParams.mCanInputDot.booleanValue());
        this.mHolder.key_confirm.setText(this.mParams.mConfirmBtnText);
        this.mHolder.key_cancel.setText(this.mParams.mCancelText);
        this.mHolder.text.setInputType(this.mParams.mInputType);
    }

    /**
     * Returning true consumes the long press, so the ordinary click that would remove one
     * character is not also delivered afterwards.
     */
    public boolean onLongClick(View view) {
        if (view.getId() != R.id.key_del) {
            return false;
        }
        this.mHolder.text.setText("");
        return true;
    }

    /**
     * Every view other than the three named keys is treated as a value key and appended only if it
     * carries a tag.
     */
    protected void onClickOtherView(View view) {
        if (view.getId() == R.id.key_del) {
            onKeyDelClicked();
        } else if (view.getId() == R.id.key_cancel) {
            onKeyCancelClicked();
        } else if (view.getId() == R.id.key_confirm) {
            onKeyConfirmClicked();
        } else {
            onKeyValueClicked(view);
        }
    }

    private void onKeyValueClicked(View view) {
        // Example: field "12" and key_dot with tag "." give "12."; an untagged view leaves the
        // text unchanged.
        String tag = (String) view.getTag();
        if (tag != null) {
            String text = this.mHolder.text.getText().toString();
            this.mHolder.text.setText(text + tag);
        }
    }

    private void onKeyConfirmClicked() {
        String text = this.mHolder.text.getText().toString();
        // getHint() is converted without a null check, so a hint set through setTextHint must not
        // be null.
        String textHint = this.mHolder.text.getHint().toString();
        // The listener runs when empty input is allowed, or when either the trimmed text or the
        // trimmed hint passes StringUtil.isNotEmpty; with the default non-blank hint an empty
        // field still passes. Only when all three fail is the prompt shown.
        if (this.mParams.mCanInputNull.booleanValue() || StringUtil.isNotEmpty(text.trim()) || StringUtil.isNotEmpty(textHint.trim())) {
            if (this.mParams.mConfirmBtnClickListener != null) {
                this.mParams.mConfirmBtnClickListener.onConfirm(this, text, textHint);
            }
            // The keypad stays open after the listener returns; closing it is left to the
            // listener, which receives this dialog.
            return;
        }
        // The prompt's button cancels only the prompt, leaving the keypad and its text in place.
        createBuilder(getContext()).setTitle("提示").setMessage("请输入数字").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    private void onKeyCancelClicked() {
        // The listener runs before cancel(), while the dialog is still showing.
        if (this.mParams.mCancelBtnClickListener != null) {
            this.mParams.mCancelBtnClickListener.onCancel(this);
        }
        cancel();
    }

    /**
     * An empty field is left as it is.
     */
    private void onKeyDelClicked() {
        String text = this.mHolder.text.getText().toString();
        if (text.length() > 0) {
            this.mHolder.text.setText(text.substring(0, text.length() - 1));
        }
    }
}
