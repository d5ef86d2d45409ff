/*
 * Collects an operator ID, password and party size before a table is opened in self-service mode,
 * then passes a Session and the party size to a caller-supplied Callback. The static show method
 * picks between this dialog and a people-count screen according to a setting. The Builder sets the
 * flags that onCreate reads, so they must be set before show. On the login button the ID format
 * and party size are checked, then either a Session is built locally or the credentials go through
 * HttpAccess.login on a background task, and onLoginSuccess closes the dialog and calls back.
 */
package com.telnevex.iorder.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.CpffSelfServicePeopleCountActivity;
import com.telnevex.iorder.ui.CpffSettingActivity;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.LoginMoreItemHandler;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.os.AsyncTask;

public class CpffSelfServiceAuthOpenTableDialog extends AbDialog implements View.OnClickListener {

    /**
     * Filled from the decor view in onCreate and null until the dialog is shown, so
     * getPeopleNumber and the click handlers depend on onCreate having run.
     */
    private Holder mHolder;
    private ExActivity mActivity;
    private Callback mCallback;
    private LoginMoreItemHandler mLoginMoreItemHandler;
    /**
     * When false, onLoginBtnClicked skips the server login and builds the Session from the typed
     * values.
     */
    private Boolean mLoginCheck = true;
    /**
     * When true, both credential fields stop taking focus and a touch opens a Key9Dialog keypad in
     * place of the soft keyboard.
     */
    private Boolean mShowInputKey9Dialog = false;
    private String mLoginBtnText = "开台";

    /**
     * Private so instances come only from Builder, which also sets the mActivity that onCreate
     * passes to LoginMoreItemHandler.
     */
    private CpffSelfServiceAuthOpenTableDialog(Context context) {
        super(context, R.style.Theme_CPFF_Light_Transparent_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_auth_open_table_dialog);
        mLoginMoreItemHandler = new LoginMoreItemHandler(mActivity);
        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        // The touch listener consumes every event, so with the keypad enabled the fields never
        // gain focus from touches; the setFocusable(false) calls further down back this up.
        if (mShowInputKey9Dialog) {
            mHolder.operator_id.getEditText().setOnTouchListener(mOnTouchListener);
            mHolder.password.getEditText().setOnTouchListener(mOnTouchListener);
        }
        mHolder.password.getEditText().setOnClickListener(this);
        mHolder.cancel_btn.setOnClickListener(this);
        mHolder.login_btn.setOnClickListener(this);

        // Pre-fills the operator ID from the saved setting and places the cursor after its last
        // character.
        String operatorId = CpffSettingFragment.get_cpff_self_service_operator();
        mHolder.operator_id.setText(operatorId);
        mHolder.operator_id.setSelection(operatorId.length());
        mHolder.login_btn_text.setText(mLoginBtnText);
        if (mShowInputKey9Dialog) {
            mHolder.operator_id.getEditText().setFocusable(false);
            mHolder.password.getEditText().setFocusable(false);
        }

        onResumeFirst();
    }

    /**
     * A blank field gives 2 and a valid integer gives its value. Text that is not an integer shows
     * a toast and returns -1, which onLoginBtnClicked treats as a signal to stop. For example, "4"
     * gives 4 and "abc" gives -1.
     */
    public Integer getPeopleNumber() {
        if (StringUtil.isEmpty(mHolder.people_number.getContent())) {
            return 2;
        } else {
            try {
                return Integer.valueOf(mHolder.people_number.getContent());
            } catch (NumberFormatException e) {
                AlertUtil.toast("输入人数错误");
                return -1;
            }
        }
    }

    /**
     * Reacts only when the finger lifts and returns true, so the EditText itself never handles the
     * touch.
     */
    private View.OnTouchListener mOnTouchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showInputKey9Dialog((EditText) view);
        }
        return true;
    };

    private void showInputKey9Dialog(EditText textView) {
        // Shows the keypad 50 ms later through a Handler on the calling thread's looper. The
        // confirm handler writes the entered text, or an empty string when it is null, back into
        // the touched field and moves the cursor to its end.
        new Handler().postDelayed(() -> new Key9Dialog.Builder(mActivity)
                .setTitle("请输入")
                .setCanNull(true)
                .setCanDot(false)
                .setConfirmListener((dialog, text, textHint) -> {
                    if (text == null) {
                        text = "";
                    }
                    textView.setText(text);
                    textView.setSelection(text.length());
                    dialog.cancel();
                })
                .show(), 50);
    }

    protected void onResumeFirst() {
        // Disable input briefly, then restore the original input types
        int operatorIdInputType = mHolder.operator_id.getEditText().getInputType();
        int passwordInputType = mHolder.password.getEditText().getInputType();
        // TYPE_NULL marks the fields as non-editable text for the input method, so no soft
        // keyboard is shown for them until the 300 ms task restores the types captured just above.
        mHolder.operator_id.getEditText().setInputType(InputType.TYPE_NULL);
        mHolder.password.getEditText().setInputType(InputType.TYPE_NULL);
        ExApplication.postDelayed(() -> {
            mHolder.operator_id.getEditText().setInputType(operatorIdInputType);
            mHolder.password.getEditText().setInputType(passwordInputType);
        }, 300);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by resource name through getRID. Password taps also arrive here but
        // match none of the branches, so they do nothing.
        if (v.getId() == getRID("login_btn")) {
            this.onLoginBtnClicked();
        } else if (v.getId() == getRID("setting_btn")) {
            mLoginMoreItemHandler.showRightMorePopupMenu(v);
        } else if (v.getId() == getRID("cancel_btn")) {
            this.cancel();
        }
    }

    private void onSystemSettingBtnClicked() {
        CpffSettingActivity.into(mActivity);
    }

    private void onLoginBtnClicked() {
        final String operator_id = mHolder.operator_id.getText().toString();
        final String password = mHolder.password.getText().toString();

        // Exactly four digits are required: "0123" passes, while "123" or "12a4" are rejected with
        // an alert.
        if (!operator_id.matches("[0-9]{4,4}")) {
            AlertUtil.alert(mActivity, "员工编号格式错误");
            return;
        }
        final Integer peopleNumber = getPeopleNumber();
        if (-1 == peopleNumber) {
            return;
        }

        // Local path: with no server check, usrName is simply the operator ID.
        if (!mLoginCheck) {
            Session session = new Session();
            session.operatorID = operator_id;
            session.pwd = password;
            session.usrName = operator_id;
            onLoginSuccess(session, peopleNumber);
            return;
        }

        // The network login runs in doInBackground off the UI thread. The progress dialog opened
        // in onPreExecute is closed first in onPostExecute, whatever the result.
        new AsyncTask<Integer, Void, HttpResult<String>>() {
            AbProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = AbProgressDialog.show(getContext(), null, "登录中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Integer... integers) {
                return HttpAccess.login(operator_id, password);
            }

            @Override
            protected void onPostExecute(HttpResult<String> resultHttpResult) {
                progressDialog.cancel();
                // There are two failure levels. A transport failure shows the HttpResult message,
                // while a reply whose XML head Result is not "1" shows the server's ResultMsg. On
                // success, ResultMsg becomes the session's display name.
                if (resultHttpResult.isSuccess()) {
                    String document = resultHttpResult.getData();
                    XMLHead head = XMLHead.parse(document);
                    if ("1".equals(head.Result)) {
                        Session session = new Session();
                        session.operatorID = operator_id;
                        session.pwd = password;
                        session.usrName = head.ResultMsg;
                        onLoginSuccess(session, peopleNumber);
                    } else {
                        AlertUtil.alert(mActivity, head.ResultMsg);
                    }
                } else {
                    AlertUtil.alert(mActivity, resultHttpResult.getMsg());
                }
            }
        }.execute(0);
    }

    /**
     * The dialog is already cancelled when the callback runs, and a null callback only dismisses
     * it.
     */
    private void onLoginSuccess(Session session, Integer peopleNumber) {
        cancel();
        if (mCallback != null) {
            mCallback.callback(session, peopleNumber);
        }
    }


    /**
     * When the setting requires an operator, the dialog asks for credentials with the server check
     * on. Otherwise the people-count activity collects only the party size, and the session uses
     * the stored operator ID and password.
     */
    public static void show(final ExActivity activity, final Callback callback) {
        if (CpffSettingFragment.cpff_self_service_operator_need()) {
            new CpffSelfServiceAuthOpenTableDialog.Builder(activity)
                    .setLoginBtnText("开台")
                    .setIsLoginCheck(true)
                    .setOnLoginSuccessCallback(callback)
                    .show();
        } else {
            CpffSelfServicePeopleCountActivity.into(activity, objects -> {
                // objects[0] is the people-count activity, which is finished 200 ms later, and
                // objects[1] is the count. The count is parsed from its string form, so a
                // non-numeric value throws NumberFormatException.
                ExActivity myActivity = (ExActivity) objects[0];
                ExApplication.postDelayed(myActivity::finish, 200);
                Integer peopleCount = Integer.parseInt(objects[1] + "");

                String operatorId = CpffSettingFragment.get_cpff_self_service_operator();

                Session session = new Session();
                session.operatorID = operatorId;
                session.pwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
                session.usrName = operatorId;
                // This path calls callback directly, so the caller must pass a non-null callback.
                callback.callback(session, peopleCount);
            });

        }
    }

    public interface Callback {
        void callback(Session session, Integer peopleNumber);
    }

    /**
     * Writes straight into the dialog's fields, and all setters must run before show() because
     * onCreate reads mShowInputKey9Dialog and mLoginBtnText only once.
     */
    public static class Builder {
        CpffSelfServiceAuthOpenTableDialog dialog;

        public Builder(ExActivity activity) {
            dialog = new CpffSelfServiceAuthOpenTableDialog(activity);
            dialog.mActivity = activity;
            DialogUtils.closeOnPause(activity, dialog);
        }

        public Builder setOnLoginSuccessCallback(Callback callback) {
            dialog.mCallback = callback;
            return this;
        }

        public Builder setIsLoginCheck(Boolean isLoginCheck) {
            dialog.mLoginCheck = isLoginCheck;
            return this;
        }

        public Builder setShowInputKey9Dialog(Boolean isShowInputKey9Dialog) {
            dialog.mShowInputKey9Dialog = isShowInputKey9Dialog;
            return this;
        }

        public Builder setLoginBtnText(String text) {
            dialog.mLoginBtnText = text;
            return this;
        }

        /**
         * Any exception from Dialog.show is swallowed, so a failed show still returns the Builder
         * and no dialog appears.
         */
        public Builder show() {
            try {
                dialog.show();
            } catch (Exception e) {
            }
            return this;
        }
    }

    /**
     * Bound by ViewHolderUtils.initViewHolder from the dialog's decor view; onCreate wires
     * listeners and initial text on these fields.
     */
    public static class Holder implements ViewHolder {
        public TextView title;
        public TextView mac_id;
        public LabelEditText operator_id;
        public LabelEditText password;
        public LabelEditText people_number;
        public View cancel_btn;
        public View login_btn;
        public TextView login_btn_text;
    }
}
