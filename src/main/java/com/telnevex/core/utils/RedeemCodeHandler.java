/*
 * Manages a boolean preference under NO_AD_KEY that marks the ad-free version. inputRedeemCode
 * shows a dialog whose OK button passes the trimmed text to validateRedeemCode. That method checks
 * the code remotely and sets the flag on success. checkNoAdVersion re-checks an already set flag
 * in the background and clears it when the server says the code doesn't exist.
 */
package com.telnevex.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.remote.NetResult;
import com.telnevex.core.remote.RemoteAccess;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.os.AsyncTask;

/**
 * 兑换码验证
 */
public class RedeemCodeHandler {
    public static final String NO_AD_KEY = "a_13_2fda_ax37c";

    public static void checkNoAdVersion(final Context context) {
        final SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(context);
        // Nothing to re-check when the flag isn't set, so no network call is made.
        if (!sp.getBoolean(NO_AD_KEY, false)) {
            return;
        }
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the reply is handled there.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                @SuppressWarnings("unchecked")
                NetResult<Boolean> result = (NetResult<Boolean>) msg.obj;
                // Only a successful reply of false clears the flag; a failed request leaves it
                // set.
                if (result.isSuccess() && !result.getResult()) {
                    sp.edit().putBoolean(NO_AD_KEY, false).apply();
                    AlertUtil.toast(RUtils.getRString("mjkf_illegal_no_ad_version"));
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String appkey = AppkeyUtils.Get(context);
                NetResult<Boolean> result = RemoteAccess.checkRedeemCodeExist(appkey);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
        // Daemon and lowest priority, so the check never keeps the process alive or competes with
        // foreground work.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The remote call runs in doInBackground and the result is handled in onPostExecute, so toasts
     * and preference writes happen after the request ends.
     */
    public static void validateRedeemCode(final Activity activity, String redeemCode) {
        new AsyncTask<String, Void, NetResult<Boolean>>() {
            @Override
            protected NetResult<Boolean> doInBackground(String... params) {
                String appkey = AppkeyUtils.Get(activity);
                return RemoteAccess.validateRedeemCode(appkey, params[0]);
            }

            @Override
            protected void onPostExecute(NetResult<Boolean> result) {
                if (result.isSuccess() && result.getResult()) {
                    SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
                    // commit writes synchronously, so the flag is stored before the success toast
                    // shows.
                    sp.edit().putBoolean(NO_AD_KEY, true).commit();
                    Toast.makeText(activity, RUtils.getRString("mjkf_remove_ad_success"), Toast.LENGTH_LONG).show();
                } else {
                    // A null message becomes empty so the contains checks below don't throw.
                    String msg = result.getErrMsg();
                    if (msg == null) {
                        msg = "";
                    }
                    if (msg.contains("has validated")) {// 提示码已经兑换过了
                        Toast.makeText(activity, RUtils.getRString("mjkf_redeem_code_validated"), Toast.LENGTH_LONG).show();
                    } else if (msg.contains("the redeem code is error")) {// 提示兑换码不存在
                        Toast.makeText(activity, RUtils.getRString("mjkf_redeem_code_is_error"), Toast.LENGTH_LONG).show();
                    } else if (msg.contains("the redeem code is passed")) {// 兑换码的兑换时间已过
                        Toast.makeText(activity, RUtils.getRString("mjkf_redeem_code_is_passed"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, result.getErrMsg(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute(redeemCode);
    }

    public static void inputRedeemCode(final Activity activity) {
        final EditText et = new EditText(activity);
        et.setHint(RUtils.getRString("mjkf_input_redeem_code"));
        // 输入兑换码
        AlertDialog.Builder builder = AlertDialog.createBuilder(activity);
        builder.setTitle(RUtils.getRString("mjkf_input_redeem_code"))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // An empty entry is still sent and the server's error message
                                // decides the toast.
                                String redeemCode = et.getText().toString().trim();
                                validateRedeemCode(activity, redeemCode);
                            }
                        })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            // Cancel does nothing; the dialog just closes.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setCancelable(true).show();
    }

}
