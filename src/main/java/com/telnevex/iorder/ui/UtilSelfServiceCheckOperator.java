/*
 * Obtains an operator Session either from an employee card swipe or from a password login. check
 * shows a card input dialog. Confirming reads the entered card text, runs an ID login in an
 * HttpAsyncTask, maps the Operator from the XML body into a Session and passes it to the callback.
 * The password button instead opens the login dialog through intoLoginDialog, whose success
 * callback forwards the session.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.Operator;
import com.telnevex.iorder.dialog.LoginDialog;
import com.telnevex.iorder.dialog.OperatorCardInputDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;

public class UtilSelfServiceCheckOperator {

    /**
     * The login dialog is set to run a login check, hide the server settings button and use the
     * nine-key input dialog.
     */
    public static void intoLoginDialog(final ExActivity activity, final UtilCallback<Session> callback) {
        new LoginDialog.Builder(activity)
                .setIsLoginCheck(true)
                .setShowSettingServerBtn(false)
                .setShowInputKey9Dialog(true)
                .setOnLoginSuccessCallback(new UtilCallback() {
                    @Override
                    public void callback(Object o) {
                        // The callback is raw, so this cast relies on the login dialog passing a
                        // Session; any other object would throw ClassCastException.
                        callback.callback((Session) o);
                    }
                }).show();
    }

    public static void check(final ExActivity activity, final UtilCallback<Session> callback) {
        new OperatorCardInputDialog.Builder(activity)
                .setTitle("请刷员工卡")
                .setButtonListener("密码登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UtilSelfServiceCheckOperator.intoLoginDialog(activity, new UtilCallback() {
                            @Override
                            public void callback(Object o) {
                                callback.callback((Session) o);
                            }
                        });
                    }
                })
                .setButton1Listener("取消", null)
                .setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OperatorCardInputDialog dialog = (OperatorCardInputDialog) dialogInterface;
                        // The text is read before the dialog is cancelled on the following lines.
                        final String idCard = dialog.getInputText();
                        checkOperatorID(idCard);
                        // The dialog closes right away while the login request carries on in the
                        // background task.
                        dialog.cancel();
                    }

                    private void checkOperatorID(final String idCard) {
                        new HttpAsyncTask<Void, Void, Session>(activity) {
                            @Override
                            protected HttpResult<Session> doInBackground() {
                                HttpResult<String> r = HttpAccess.idLogin(idCard);
                                if (r.isSuccess()) {
                                    XMLHead h = XMLHead.parse(r.getData());
                                    if (h.isSuccess()) {
                                        Operator operator = XPathUtils.format(Operator.class, h.getBodyNodeList("Operator"));
                                        // A successful reply is turned into a Session built from
                                        // the Operator found in the body nodes named Operator.
                                        return new HttpResult<>(Session.fromOperator(operator));
                                    } else {
                                        // A server-side rejection gets code -1 with ResultMsg,
                                        // while a transport failure below keeps the original code
                                        // and message.
                                        return getErrorResult(-1, h.ResultMsg);
                                    }
                                } else {
                                    return getErrorResult(r.getCode(), r.getMsg());
                                }
                            }

                            @Override
                            protected void onSuccess(Session session) {
                                callback.callback(session);
                            }
                        }.execute();
                    }
                }).show();

    }
}
