/*
 * Checks a server for a newer app version and walks the user through the result with dialogs and
 * toasts. checkAndUpdate tests connectivity, optionally shows a progress dialog, stores the
 * activity and the showLoading flag as the tag of one shared static runnable, and runs it on a new
 * thread. The runnable calls RemoteAccess and posts the outcome to a static Handler, which closes
 * the progress dialog and then reports an error, says the app is current, or opens the update
 * dialog. The progress dialog, runnable and Handler are static and shared by all callers, so
 * overlapping checks share one tag and one dialog slot. A required update dialog is shown again
 * whenever it closes without the update being chosen.
 */
package com.telnevex.core.agent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.dto.VersionUpdate;
import com.telnevex.core.remote.NetResult;
import com.telnevex.core.remote.RemoteAccess;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.AppkeyUtils;
import com.telnevex.core.utils.HandlerUtil;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;

public class VersionChecker {
    /**
     * Only one progress dialog is tracked at a time; showProgressDialog closes any earlier one
     * before opening another.
     */
    private static AbProgressDialog pd;
    /**
     * Expects its tag to be an Object[] of {Activity, Boolean showLoading}, set by checkAndUpdate
     * before the thread starts; it runs on a worker thread and reaches the UI only through
     * exHandler.
     */
    private static TagRunnable<Object> checkUpdateRunnable = new TagRunnable<Object>() {
        @Override
        public void run() {
            Object[] tags = (Object[]) getTag();
            Activity act = (Activity) tags[0];
            Boolean showLoading = (Boolean) tags[1];

            NetResult<VersionUpdate> result = RemoteAccess.getLastVersionInfo(AppkeyUtils.Get(act));
            if (result.isSuccess()) {
                // A success posts {activity, VersionUpdate}, with showLoading carried in the
                // message Bundle so the handler can decide whether to say the app is already
                // current.
                if (exHandler != null) {
                    Object[] objs = new Object[]{act, result.getResult()};
                    Message msg = exHandler.obtainMessage(WHAT_FOR_CHECK_NEW_VERSION, objs);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showLoading", showLoading);

                    msg.setData(bundle);
                    exHandler.sendMessage(msg);
                }
            } else if (showLoading || !result.isNetworkError()) {
                Object[] objs = new Object[]{act, result.getCode()};
                HandlerUtil.send(exHandler, VersionChecker.WHAT_FOR_ERROR, objs);
            }
        }
    };

    public static void checkAndUpdate(Activity activity, boolean showLoading) {
        // Without a network, a silent check returns quietly while a user-started one shows the
        // settings dialog; no thread is started either way.
        if (!NetworkUtils.isAvailable(activity)) {
            if (showLoading) {
                showNetworkErrorDialog(activity);
            }
            return;
        }
        if (showLoading) {
            showProgressDialog(activity, RUtils.getRString("mjkf_version_checking"));
        }
        // The tag is set before the thread starts so the new thread reads this call's activity and
        // flag.
        checkUpdateRunnable.setTag(new Object[]{activity, showLoading});
        new Thread(checkUpdateRunnable).start();
    }

    private static void showProgressDialog(Activity activity, String msg) {
        closeProgressDialog();
        if (!activity.isFinishing()) {
            pd = new AbProgressDialog(activity);
            pd.setMessage(msg);
            pd.show();
        }
    }

    /**
     * Failures from dismiss or cancel are swallowed and the field is cleared in finally, so the
     * next call always starts without a tracked dialog.
     */
    private static void closeProgressDialog() {
        if (pd != null) {
            try {
                pd.dismiss();
                pd.cancel();
            } catch (Exception ex) {
            } finally {
                pd = null;
            }
        }
    }

    /**
     * Message codes for exHandler; each message carries an Object[] whose first element is the
     * activity.
     */
    private static final int WHAT_FOR_ERROR = 4444;
    private static final int WHAT_FOR_ERROR_STRING = 4445;
    private static final int WHAT_FOR_CHECK_NEW_VERSION = 4446;
    /**
     * Created when the class initialises, so it binds to the looper of the thread that first uses
     * VersionChecker, which must have one; overriding dispatchMessage sends every message straight
     * into this switch.
     */
    private static Handler exHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            Object[] objs = (Object[]) msg.obj;
            final Activity activity = (Activity) objs[0];
            switch (msg.what) {
                case WHAT_FOR_ERROR: {
                    closeProgressDialog();
                    Integer errCode = (Integer) objs[1];
                    // Code 60006 is split by current connectivity: offline shows the network
                    // settings dialog, online a cannot-reach-server toast; every other code is
                    // turned into text by NetResult.getErrString.
                    if (errCode == 60006) {
                        if (!NetworkUtils.isAvailable(ExApplication.get())) {
                            showNetworkErrorDialog(activity);
                        } else {
                            AlertUtil.toast(RUtils.getRString("mjkf_cannot_collect_to_server"));
                        }
                    } else {
                        String errMsg = NetResult.getErrString(ExApplication.get(), errCode);
                        AlertUtil.toast(errMsg);
                    }
                    break;
                }
                case WHAT_FOR_ERROR_STRING: {
                    closeProgressDialog();
                    // For this code the second element is expected to be the ready-made message
                    // text.
                    String errMsg = (String) objs[1];
                    AlertUtil.toast(errMsg);
                    break;
                }
                case WHAT_FOR_CHECK_NEW_VERSION: {
                    closeProgressDialog();
                    VersionUpdate version = (VersionUpdate) objs[1];
                    // For example, a remote versionCode of 12 against a local 11 opens the update
                    // dialog, while an equal or lower one only gives the already-new toast when
                    // showLoading was set.
                    if (version.getVersionCode() > Config.VERSION_CODE) { //如果大于当前
                        VersionChecker.onCheckNewVersion(activity, version);
                    } else {
                        boolean showLoading = msg.getData().getBoolean("showLoading", false);
                        if (showLoading) {
                            AlertUtil.toast(RUtils.getRString("mjkf_version_your_is_new"));
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The settings button opens ACTION_SETTINGS above API 13 and ACTION_WIRELESS_SETTINGS
     * otherwise; the cancel button adds nothing beyond the dialog's own close.
     */
    private static void showNetworkErrorDialog(final Activity activity) {
        if (activity.isFinishing()) return;

        AlertDialog.createBuilder(activity)
                .setMessage(RUtils.getRString("mjkf_your_network_unavailable"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(RUtils.getRString("app_name") + " " + RUtils.getRString("tip"))
                .setCancelable(true)
                .setPositiveButton(RUtils.getRString("mjkf_setting_network"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (Build.VERSION.SDK_INT > 13) {
                                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                                } else {
                                    activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            }
                        })
                .setNeutralButton(RUtils.getRString("mjkf_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create().show();
    }

    private static void onCheckNewVersion(final Activity activity, final VersionUpdate version) {
        CharSequence cs = Html.fromHtml(version.getVersionInfo());
        // A one-element array lets the anonymous click listener record that update was chosen,
        // which the cancel and dismiss listeners then read.
        final boolean[] isUpdate = new boolean[]{false};
        AlertDialog.Builder builder =
                AlertDialog.createBuilder(activity)
                        .setTitle(RUtils.getRString("mjkf_version_new_found"))
                        .setMessage(cs);

        builder.setPositiveButton(RUtils.getRString("mjkf_version_update"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                isUpdate[0] = true;
                throw new RuntimeException("not impl");
            }
        });
        // A required update gets no cancel button, and with setCancelable(false) back and outside
        // touches cannot close it either.
        if (!version.isRequiredUpdate()) {
            builder.setNeutralButton(RUtils.getRString("mjkf_cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        // Cancel and plain dismissal both route to the same check, so every way the dialog closes
        // is covered.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onUpdateAlertDialogCancel(activity, version, isUpdate);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onUpdateAlertDialogCancel(activity, version, isUpdate);
            }
        });
        dialog.show();
    }

    /**
     * For a required update that was not chosen, builds and shows a fresh dialog and toasts that
     * updating is required; optional updates and chosen updates stop here.
     */
    private static void onUpdateAlertDialogCancel(Activity activity, VersionUpdate version, boolean[] isUpdate) {
        if (version.isRequiredUpdate() && !isUpdate[0]) {
            onCheckNewVersion(activity, version);
            AlertUtil.toast(RUtils.getRString("mjkf_version_you_must_update"));
        }
    }
}
