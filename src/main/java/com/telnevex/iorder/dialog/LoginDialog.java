/*
 * Shows an operator login dialog configured by a Builder, pre-filling the employee number and
 * password from shared preferences according to two remember flags. The positive button first
 * checks for a four-digit employee number. With login checking on, it calls HttpAccess.login in an
 * AsyncTask and builds a Session only when the parsed XML head's Result is "1"; with checking off,
 * it builds the Session straight from the inputs. On success it closes the dialog, writes the
 * checkbox states and the remembered values back to preferences, and hands the Session to the
 * Builder's callback.
 */
package com.telnevex.iorder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.LoginMoreItemHandler;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;

public class LoginDialog extends AlertDialog implements View.OnClickListener {
    private LoginMoreItemHandler mLoginMoreItemHandler;
    private Builder mParams;
    private Holder mHolder;
    /**
     * Loaded from preferences in onCreate; empty string when nothing is stored.
     */
    private String mOperatorID;  // 记住的员工编号
    private SharedPreferences mSharedPreferences;
    /**
     * Reloaded in onCreate with default false, so the password is only restored after a login
     * where its checkbox was ticked.
     */
    private Boolean mIsOperatorRemPWD = false;
    /**
     * Reloaded in onCreate with default true, so on first use the employee-number checkbox starts
     * checked with an empty value.
     */
    private Boolean mIsOperatorRemEmpNo = false;
    private String mOperatorPwd = "";  // 记住的密码

    private static final String KEY_LoginDialog_OperatorID = "LoginDialog_OperatorID";
    private static final String KEY_LoginDialog_OperatorPWD = "LoginDialog_OperatorPWD";
    private static final String KEY_LoginDialog_OperatorRemEmpNo = "LoginDialog_OperatorRemEmpNo";
    private static final String KEY_LoginDialog_OperatorRemPWD = "LoginDialog_OperatorRemPWD";
    /**
     * Installed only in keypad mode. Each finger lift opens the numeric Key9Dialog for the touched
     * field.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showInputKey9Dialog((EditText) view);
            }
            // Returning true consumes every touch event, DOWN included, so the EditText's own
            // touch handling never runs and only the keypad can change its text.
            return true;
        }
    };

    /**
     * Private: instances come only from Builder.show.
     */
    private LoginDialog(Context context, Builder params) {
        super(context, 0);
        // Must be assigned before createAlertParams runs, because that method reads
        // mParams.mLoginBtnText for the positive button.
        this.mParams = params;
        setAlertParams(context, createAlertParams(context));
    }

    private AlertParams createAlertParams(Context context) {
        // A throwaway AlertDialog.Builder assembles the inflated login layout and both buttons,
        // and only its AlertParams are kept. The positive button runs validation and login, and
        // the negative button cancels.
        return new AlertDialog.Builder(context, 0)
                .setDialogPadding(5).setView(View.inflate(context, R.layout.core_dialog_login, null))
                .setButtonMinHeight(60)
                .setPositiveButton(mParams.mLoginBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLoginBtnClicked();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                }).setThemeVer(ThemeVer.V1)
                .getAlertParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.setWidth(this, ViewUtils.dp2px(500), 0.8f);
        mLoginMoreItemHandler = new LoginMoreItemHandler(mParams.mActivity);
        // Every later step reads views through mHolder, so this binding has to come first.
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mHolder.title.setText("操作员登录");
        // Keypad mode pairs these touch listeners with the non-focusable setting further down, so
        // the inputs take text only from Key9Dialog.
        if (mParams.mShowInputKey9Dialog) {
            mHolder.operator_id.getEditText().setOnTouchListener(mOnTouchListener);
            mHolder.password.getEditText().setOnTouchListener(mOnTouchListener);
        }
        mHolder.password.getEditText().setOnClickListener(this);
        mHolder.setting_btn.setOnClickListener(this);

        mSharedPreferences =
                SharedPreferencesUtils.getMinJieKaiFaProperties(getContext());
        mOperatorID = mSharedPreferences.getString(KEY_LoginDialog_OperatorID, "");
        mOperatorPwd = mSharedPreferences.getString(KEY_LoginDialog_OperatorPWD, "");
        mIsOperatorRemPWD = mSharedPreferences.getBoolean(KEY_LoginDialog_OperatorRemPWD, false);
        // A missing key yields true here, unlike the password flag above.
        mIsOperatorRemEmpNo = mSharedPreferences.getBoolean(KEY_LoginDialog_OperatorRemEmpNo, true);

        // Fields are filled only when their flag is set; otherwise they stay empty even if a value
        // is stored.
        if (mIsOperatorRemPWD) {
            mHolder.ck_rem_password.setChecked(true);
            mHolder.password.setText(mOperatorPwd);
            // Puts the cursor after the restored text, e.g. a four-character password gives
            // position 4.
            mHolder.password.setSelection(mOperatorPwd.length());
        }

        if (mIsOperatorRemEmpNo) {
            mHolder.ck_rem_emp_no.setChecked(true);
            mHolder.operator_id.setText(mOperatorID);
            mHolder.operator_id.setSelection(mOperatorID.length());
        }

        if (mParams.mShowSettingServerBtn) {
            mHolder.setting_btn.setVisibility(View.VISIBLE);
        } else {
            mHolder.setting_btn.setVisibility(View.GONE);
        }

        if (mParams.mShowInputKey9Dialog) {
            mHolder.operator_id.getEditText().setFocusable(false);
            mHolder.password.getEditText().setFocusable(false);
        }

        // Runs last, after the remembered text has been set.
        onResumeFirst();
    }

    /**
     * Posts the keypad 50 ms later on a Handler bound to the calling thread's looper, letting the
     * current touch finish first. The keypad allows empty input and no decimal point. On confirm,
     * null becomes "", the text replaces the field's content, the cursor goes to its end and the
     * keypad closes.
     */
    private void showInputKey9Dialog(final EditText textView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Key9Dialog.Builder(mParams.mActivity).setTitle("请输入")
                        .setCanNull(true).setCanDot(false).setConfirmListener(new Key9Dialog.ConfirmBtnClickListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog, String text, String textHint) {
                                if (text == null) {
                                    text = "";
                                }
                                textView.setText(text);
                                textView.setSelection(text.length());
                                dialog.cancel();
                            }
                        }).show();
            }
        }, 50);
    }

    /**
     * Switches both inputs to TYPE_NULL so the input method does not edit them while the dialog
     * first appears. After 300 ms it restores their original input types.
     */
    protected void onResumeFirst() {
        // Captured before the overwrite below; reading them afterwards would save TYPE_NULL and
        // the fields would never get their real types back.
        final int operatorIdInputType = mHolder.operator_id.getEditText().getInputType();
        final int passwordInputType = mHolder.password.getEditText().getInputType();
        mHolder.operator_id.getEditText().setInputType(InputType.TYPE_NULL);
        mHolder.password.getEditText().setInputType(InputType.TYPE_NULL);
        ExApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHolder.operator_id.getEditText().setInputType(operatorIdInputType);
                mHolder.password.getEditText().setInputType(passwordInputType);
            }
        }, 300);
    }

    /**
     * Routes the two known button ids. Any other view, including the password field's click, falls
     * back to the AlertDialog handling.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.server_setting_btn) {
            ServerAddressUtils.onServerSettingBtnClicked(mParams.mActivity);
        } else if (v.getId() == R.id.setting_btn) {
            mLoginMoreItemHandler.showRightMorePopupMenu(v);
        } else {
            super.onClick(v);
        }
    }

    private void onLoginBtnClicked() {
        final String operator_id = mHolder.operator_id.getText().toString();
        final String password = mHolder.password.getText().toString();
        // matches() tests the whole string, so "0123" passes while "123", "12345" or "12a4" show
        // the alert and stop here.
        if (!operator_id.matches("[0-9]{4,4}")) {
            AlertUtil.alert(mParams.mActivity, "员工编号格式错误");
            return;
        }
        // Without checking, the password is not verified, and the employee number also serves as
        // the user name.
        if (!mParams.mLoginCheck) {
            Session session = new Session();
            session.operatorID = operator_id;
            session.pwd = password;
            session.usrName = operator_id;
            onLoginSuccess(session);
        } else {
            // The integer passed to execute is not read. The progress dialog opens before the
            // request and is closed first in onPostExecute on every outcome.
            new AsyncTask<Integer, Void, HttpResult<String>>() {
                AbProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    progressDialog = AbProgressDialog.show(getContext(), null, "登录中...");
                }

                @Override
                protected HttpResult<String> doInBackground(Integer... params) {
                    return HttpAccess.login(operator_id, password);
                }

                @Override
                protected void onPostExecute(HttpResult<String> result) {
                    progressDialog.cancel();
                    if (result.isSuccess()) {
                        String document = result.getData();
                        XMLHead head = XMLHead.parse(document);
                        // Only a Result of "1" counts as success. ResultMsg then becomes the user
                        // name; otherwise it is shown as the error text.
                        if ("1".equals(head.Result)) {
                            Session session = new Session();
                            session.operatorID = operator_id;
                            session.pwd = password;
                            session.usrName = head.ResultMsg;
                            onLoginSuccess(session);
                        } else {
                            AlertUtil.alert(mParams.mActivity, head.ResultMsg);
                        }
                    } else {
                        // A request-level failure shows the HttpResult message and leaves the
                        // dialog open.
                        AlertUtil.alert(mParams.mActivity, result.getMsg());
                    }
                }
            }.execute(0);
        }
    }

    /**
     * Closes the dialog first, then stores each checkbox state with its value via apply().
     */
    private void onLoginSuccess(Session session) {
        cancel();
        // 记住员工密码和员工编号
        mIsOperatorRemPWD = mHolder.ck_rem_password.isChecked();
        mSharedPreferences.edit().putBoolean(KEY_LoginDialog_OperatorRemPWD, mIsOperatorRemPWD)
                .putString(KEY_LoginDialog_OperatorPWD, mIsOperatorRemPWD ? session.getPwd() : "").apply();
        mIsOperatorRemEmpNo = mHolder.ck_rem_emp_no.isChecked();
        mSharedPreferences.edit().putBoolean(KEY_LoginDialog_OperatorRemEmpNo, mIsOperatorRemEmpNo)
                .putString(KEY_LoginDialog_OperatorID, mIsOperatorRemEmpNo ? session.getOperatorID() : "").apply();

        // The callback is optional; with none set, success only closes the dialog and updates
        // preferences.
        if (mParams.mCallback != null) {
            mParams.mCallback.callback(session);
        }
    }

    /**
     * Defaults: keypad mode off, server login check on, settings button shown, and the fixed login
     * button text.
     */
    public static class Builder {
        private UtilCallback<Session> mCallback;
        private ExActivity mActivity;
        private Boolean mShowInputKey9Dialog = false;
        private Boolean mLoginCheck = true;
        private Boolean mShowSettingServerBtn = true;
        private String mLoginBtnText = "进入系统";

        public Builder(ExActivity activity) {
            this.mActivity = activity;
        }

        public Builder setOnLoginSuccessCallback(UtilCallback<Session> callback) {
            this.mCallback = callback;
            return this;
        }

        public Builder setIsLoginCheck(Boolean loginCheck) {
            this.mLoginCheck = loginCheck;
            return this;
        }

        public Builder setShowSettingServerBtn(Boolean showSettingServerBtn) {
            this.mShowSettingServerBtn = showSettingServerBtn;
            return this;
        }

        public Builder setShowInputKey9Dialog(Boolean showInputKey9Dialog) {
            this.mShowInputKey9Dialog = showInputKey9Dialog;
            return this;
        }

        public Builder setLoginBtnText(String loginBtnText) {
            this.mLoginBtnText = loginBtnText;
            return this;
        }

        /**
         * Registers the dialog to close when the activity pauses, then shows it. An exception from
         * show() is logged and swallowed, and the dialog is returned anyway.
         */
        public LoginDialog show() {
            LoginDialog dialog = new LoginDialog(mActivity, this);
            DialogUtils.closeOnPause(mActivity, dialog);
            try {
                dialog.show();
            } catch (Exception e) {
                Log.eThrowable("LoginDialog", e);
            }
            return dialog;
        }
    }

    /**
     * Filled from the dialog's view tree by ViewHolderUtils.initViewHolder in onCreate.
     */
    public static class Holder implements ViewHolder {
        public TextView title;
        public LabelEditText operator_id;
        public LabelEditText password;
        public CheckBox ck_rem_emp_no;
        public CheckBox ck_rem_password;
        public View setting_btn;
    }
}
