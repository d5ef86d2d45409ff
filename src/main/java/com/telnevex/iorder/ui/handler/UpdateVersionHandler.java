/*
 * Checks whether the server has a newer APK for this app and offers to download it. On a POS
 * device the check is skipped and the callback gets true at once. Otherwise an AsyncTask maps the
 * package name to an app type and fetches that type's server version code in the background. Back
 * on the UI thread it compares the result with Config.VERSION_CODE; if the server's code is higher
 * and isActivity() is true, it shows a non-cancelable dialog whose download button builds the APK
 * URL and starts a notification-bar download. The callback gets true after a dialog button is
 * pressed and false when no dialog is shown.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.config.Config;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.download.NotificationBarDownloader;
import com.telnevex.os.AsyncTask;

public class UpdateVersionHandler {
    public static void checkAndUpdate(Activity activity) {
        // Same check with no callback.
        checkAndUpdate(activity, null);
    }

    /***
     * @param activity activity
     * @param callback called with true on a pos device or after the update dialog is closed,
     *                 with false when no update is needed
     */
    public static void checkAndUpdate(Activity activity, UtilCallback<Boolean> callback) {
        if (LocalPosSupport.isPosDevice()) {
            if (callback != null) callback.callback(true);
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Each supported type has its own server version lookup; any other type throws
                // inside the background work.
                String type = getAppType();
                if ("iorder".equals(type)) {
                    return HttpAccess.getIOrderFinalApkVersionCode();
                } else if ("cpff".equals(type)) {
                    return HttpAccess.getFinalApkVersionCode("cpff_v");
                } else if ("booking".equals(type)) {
                    return HttpAccess.getFinalApkVersionCode("booking_v");
                } else {
                    throw new RuntimeException("un support type for " + type);
                }
            }

            // Maps the two known package names to fixed types; any other package uses its last
            // dot-separated segment, e.g. a name ending in ".booking" gives "booking", and a name
            // without a dot is used whole.
            private String getAppType() {
                final String packageName = ExApplication.get().getPackageName();
                if ("com.telnevex.iorder".equals(packageName)) {
                    return "iorder";
                } else if ("com.telnevex.cpff".equals(packageName)) {
                    return "cpff";
                } else {
                    return packageName.substring(packageName.lastIndexOf(".") + 1);
                }
            }

            @Override
            protected void onPostExecute(Integer finalVersionCode) {
                boolean updateVersion = false;
                int currentVersionCode = Config.VERSION_CODE;
                // The activity must be an ExActivity because of this cast; the dialog is shown
                // only when the server's code is strictly higher, so an equal code means no
                // update.
                if (finalVersionCode > currentVersionCode && ((ExActivity) activity).isActivity()) {
                    updateVersion = true;
                    final String appName = getAppName(activity);
                    AlertDialog.createBuilder(activity)
                            .setTitle(appName + "提示")
                            .setMessage("您的版本和服务器版本不一致，为了更好的体验，请下载服务器版本安装。")
                            .setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Picks the APK file name for the type, e.g. the cpff type
                                    // gives the server base URL followed by "apk/cpff.apk", and
                                    // iorder maps to "i.apk".
                                    String type = getAppType();
                                    String fileName;
                                    if ("iorder".equals(type)) {
                                        fileName = "i";
                                    } else if ("cpff".equals(type)) {
                                        fileName = "cpff";
                                    } else if ("booking".equals(type)) {
                                        fileName = "booking";
                                    } else {
                                        throw new RuntimeException("un support type for " + type);
                                    }
                                    String url = ServerAddressUtils.getServerBaseURL() + "apk" + "/" + fileName +".apk";
                                    String title = "下载安装" + appName;
                                    // The download starts only when external storage is mounted;
                                    // otherwise the user gets an alert instead.
                                    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                                    if (sdCardExist) {
                                        NotificationBarDownloader.downloadAndInstallApk(url, title, activity);
                                    } else {
                                        AlertUtil.alert(activity, "没有SDCard，不能安装下载应用");
                                    }
                                    // The dialog closes and the callback gets true whether or not
                                    // a download was started.
                                    dialogInterface.cancel();
                                    if (callback != null) callback.callback(true);
                                }
                            })
                            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    if (callback != null) callback.callback(true);
                                }
                            })
                            .setCancelable(false).show();
                }
                // updateVersion is true only when the dialog was shown, and then a button handler
                // reports instead, so each check reports exactly once.
                if (!updateVersion && callback != null) callback.callback(false);
            }

        }.execute();
    }

    /**
     * Only the cpff package uses its own app name string; every other package uses app_name. The
     * result titles both the dialog and the download.
     */
    public static String getAppName(Activity activity) {
        if ("com.telnevex.cpff".equals(activity.getPackageName())) {
            return RUtils.getString(R.string.cpff_app_name);
        } else {
            return RUtils.getString(R.string.app_name);
        }
    }
}
