/*
 * Shows the service agreement and privacy policy dialog and remembers the user's answer. The HTML
 * text comes from a string resource whose id AppPolicyResHandler supplies, and a null id means
 * there is no policy to show. The public entry points find that id and pass the text to the
 * flag-checking show, which reads a per-package boolean from its own preferences store. If the
 * dialog is needed, the dialog-building show turns the HTML into a dialog and reports true or
 * false. The result is saved, a refusal calls ExitAppUtil, and the caller's callback gets the same
 * answer.
 */
package com.telnevex.iorder.tool;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.AppPolicyResHandler;
import com.telnevex.iorder.utils.ExitAppUtil;

public class ServiceAgreementPrivacyPolicy {


    private static final String TAG = "ServiceAgreementPrivacy";



    private static void show(final Activity activity, final String content, boolean fromForce, final UtilCallback<Boolean> callback) {

        // The key ends with the package name, so each package keeps its own answer in the shared
        // store.
        final String key = "agree_service_agreement_privacy_policy_" + activity.getPackageName();
        boolean isAgree = getSpf(activity).getBoolean(key, false);

        // A forced call always shows the dialog, even after an earlier agreement.
        if (isAgree && !fromForce) {
            callback.callback(true);
        } else {
            show(activity, content, new UtilCallback() {
                @Override
                public void callback(Object data) {
                    boolean isAgree = (Boolean)data;

                    // The answer is stored before anything else happens, so a refusal overwrites
                    // an earlier true with false and the next showIfNeed asks again.
                    getSpf(activity)
                            .edit()
                            .putBoolean(key, isAgree)
                            .apply();

                    if (!isAgree) {
                        //退出App
                        ExitAppUtil.exitAppImmediately(activity);
                        // The callback still gets false after the exit call has been made.
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }

                }
            });
        }
    }


    /**
     * Every read and write of the agreement flag goes through this one private store named
     * "service-agreement-privacy".
     */
    private static SharedPreferences getSpf(Activity activity) {
        return SharedPreferencesUtils.getPub(activity, "service-agreement-privacy", Context.MODE_PRIVATE);
    }


    /**
     * Links in the HTML keep their place and flags, but each also gets a ClickableSpan that opens
     * its URL through ACTION_VIEW. The listener paired with "同意" reports true and the one paired
     * with "暂不使用" reports false.
     */
    private static void show(final Activity activity, String content, final UtilCallback<Boolean> agreeCallback) {
        Spanned spanned = Html.fromHtml(content);
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        //获取所有的urlSpan
        URLSpan[] urlSpans = ssb.getSpans(0, spanned.length(), URLSpan.class);

        // The URLSpan itself is not removed; the ClickableSpan is added over the same start and
        // end.
        for (final URLSpan urlSpan : urlSpans) {
            //获取urlSpan的开始位置
            int start = ssb.getSpanStart(urlSpan);
            //获取urlSpan的截至位置
            int end = ssb.getSpanEnd(urlSpan);
            //获取原本的flags
            int flags = ssb.getSpanFlags(urlSpan);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    //根据原来的url打开新的界面
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse(urlSpan.getURL()));
                    activity.startActivity(intent);
                }
            };
            //然后设置刚才创建的clickSpan
            ssb.setSpan(clickableSpan, start, end, flags);
        }


        AlertUtil.showAlertDialog(activity, "服务协议和隐私政策",
                ssb,
                false,
                true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreeCallback.callback(true);
                    }
                }, "同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreeCallback.callback(false);
                    }
                }, "暂不使用");
    }


    /**
     * The answer is still saved by the flag-checking show, but this callback ignores it. Without a
     * policy resource, nothing is shown.
     */
    public static void forceShow(Activity activity) {
        Integer resIdPolicy = AppPolicyResHandler.getAppPolicyResId();
        if (resIdPolicy == null) {
            return;
        }
        String policyContent = RUtils.getString(resIdPolicy);

        show(activity, policyContent, true, new UtilCallback() {
            @Override
            public void callback(Object data) {

            }
        });
    }


    /**
     * With no policy resource the user counts as having agreed, so the callback gets true and no
     * dialog appears.
     */
    public static void showIfNeed(Activity activity, UtilCallback<Boolean> callback) {
        Integer resIdPolicy = AppPolicyResHandler.getAppPolicyResId();
        if (resIdPolicy == null) {
            callback.callback(true);
            return;
        }

        String policyContent = RUtils.getString(resIdPolicy);

        show(activity, policyContent, false, callback);
    }


}
