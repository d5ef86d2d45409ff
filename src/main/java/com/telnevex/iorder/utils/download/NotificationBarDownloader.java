/*
 * Downloads a file from a URL while showing its progress in a status-bar notification, and can
 * hand the downloaded APK to the system package installer. execute first resolves a file name on a
 * background thread through getURLFileName, then calls download, which posts a notification and
 * starts a DownloadThread whose DownListener callbacks refresh that notification and forward to a
 * DownloadListener. The installer path checks the unknown-sources permission on API 26 and up, and
 * can detour through system settings before retrying. Shared static state is the download
 * directory chosen at class load and a lazily cached NotificationManager.
 */
package com.telnevex.iorder.utils.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.UtilCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationBarDownloader {

    /**
     * Filled on the first getNotificationManager call and reused by every later notify and cancel.
     */
    private static NotificationManager mNotificationManager;

    private static File downloadDir = null;

    static {
        // Runs once when the class loads: the public Downloads directory when external storage is
        // mounted, otherwise an "apk" folder under the app's internal files directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            downloadDir = new File(ExApplication.get().getFilesDir(), "apk");
        }
    }

    /**
     * Without a listener, execute reports through toasts and an alert dialog instead of callbacks.
     */
    public static void downloadAndInstallApk(String urlStr, String contentTitle, Activity activity) {
        downloadAndInstallApk(urlStr, contentTitle, activity, null);
    }

    /**
     * Same pipeline as downloadAndInstallApk, but with install set to false, so the file is only
     * saved and reported.
     */
    public static void download(String urlStr, String contentTitle, Activity activity, ApkListener listener) {
        execute(urlStr, contentTitle, activity, false, listener);
    }

    public static void downloadAndInstallApk(String urlStr, String contentTitle, Activity activity, ApkListener listener) {
        execute(urlStr, contentTitle, activity, true, listener);
    }

    private static void execute(final String urlStr, final String contentTitle, final Activity activity, final Boolean install, final ApkListener listener) {
        final URL url;
        try {
            // A malformed URL becomes an unchecked exception here, before any thread or
            // notification is started.
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        // With a listener, a missing download directory is reported through onFailure and nothing
        // is downloaded.
        if (downloadDir == null && listener != null) {
            listener.onFailure("没有SDCard，不能下载安装APK文件。");
            return;
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }


        // The lambda runs on the thread that called execute, once the name lookup thread posts
        // back through its Handler.
        getURLFileName(urlStr, fileName -> {
            // The file always lands in "download" under the activity's files directory, not in
            // downloadDir.
            final File outFile = new File(activity.getFilesDir() + "/download", fileName);
            outFile.getParentFile().mkdirs();

            String ticker = "正在下载";
            int icon = RUtils.getRDrawableID("mjkf_ic_stat_download");
            // This drawable resource ID doubles as the notification ID, so downloads started here
            // share one notification slot, and a later one replaces an earlier one.
            int uniId = RUtils.getRDrawableID("icon");
            // Becomes the notification's content intent; on success, download adds an "outFile"
            // extra to it.
            Intent intentDownloadInfo = new Intent();
            String afterDoneText = "下载完成，正在安装...";

            if (listener == null) {
                Toast.makeText(activity, "正在下载安装文件", Toast.LENGTH_SHORT).show();
            }
            // This anonymous SetupApkHandler overrides all three callbacks, so the base class's
            // automatic install never runs here; installing depends only on the install flag.
            download(uniId, url, outFile, icon, ticker, contentTitle, afterDoneText, intentDownloadInfo, new SetupApkHandler() {
                @Override
                public void onSuccess(int uniId, Notification notification, final URL downloadUrl, File apkFile) {
                    if (apkFile.exists()) {
                        // Opens permissions on the containing directory before the notification is
                        // removed and the installer is started.
                        chmod("chmod -R 775", apkFile.getParentFile());

                        getNotificationManager().cancel(uniId);
                        if (install) {
                            installApk(activity, apkFile);
                        }
                        if (listener != null) {
                            listener.onSuccess(apkFile);
                        } else {
                            Toast.makeText(activity, "下载成功" + (install ? "，正在安装。" : ""), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(int uniId, Notification notification, URL downloadUrl, String reason) {
                    if (listener != null) {
                        listener.onFailure(reason);
                    } else {
                        AlertUtil.alert(activity, reason);
                    }
                }

                @Override
                public void onProgress(int uniId, Notification notification, int current, int total) {
                    // Progress goes only to a listener; without one, the user sees it only in the
                    // notification.
                    if (listener != null) listener.onDownloadProgress(uniId, notification, current, total);
                }
            });
        });
    }

    private static void getURLFileName(String urlStr, final UtilCallback<String> callback) {
        final String threadName = "main";

        // Off the main thread, a Looper is prepared so the Handler below can be built on this
        // thread. The loop at the end then blocks the caller until the posted runnable quits it.
        if (!threadName.equals(Thread.currentThread().getName())) {
            Looper.prepare();
        }
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String realUrl = urlStr;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();

                    int code = conn.getResponseCode();
                    // Only a positive response code replaces realUrl; an empty result falls back
                    // to the requested URL.
                    if (code > 0) {
                        URL redURL = conn.getURL();
                        realUrl = redURL.toString();
                        if (StringUtil.isEmpty(realUrl)) {
                            realUrl = urlStr;
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                int begin = realUrl.lastIndexOf("/") + 1;
                String fileName = realUrl.substring(begin).trim();
                fileName = fileName.replaceAll("\\\\|/|:|\\*|\\?|\"|'|<|>|\\|", "_");
                String finalFileName = fileName;

                // Posting through the Handler delivers the callback on the calling thread. On a
                // prepared non-main thread, the looper is told to quit first, which lets
                // Looper.loop return after this message finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!threadName.equals(Thread.currentThread().getName())) {
                            Looper myLooper = Looper.myLooper();
                            myLooper.quit();
                        }
                        callback.callback(finalFileName);
                    }
                });
            }
        });

        // As a daemon thread, a lookup that is still waiting on the network does not keep the
        // process alive.
        thread.setDaemon(true);
        thread.setName("GetURLFileNameThread");
        thread.start();

        if (!threadName.equals(Thread.currentThread().getName())) {
            Looper.loop();
        }
    }

    /**
     * Sets 775 on the APK's directory and on that directory's parent, so the installer can reach
     * the file, then goes through the permission-aware install request. A missing file does
     * nothing.
     */
    public static void installApk(Activity activity, File apkFile) {
        if (apkFile.exists()) {
            File parentFile = apkFile.getParentFile(); //parent directory
            if (parentFile.exists()) {
                chmod("chmod -R 775", parentFile);
                parentFile = parentFile.getParentFile();
                if (parentFile.exists()) {
                    chmod("chmod -R 775", parentFile);
                }
            }
            installApiRequest(activity, apkFile);
        }
    }

    private static void installApiRequest(Activity activity, File apkFile) {
        if (Build.VERSION.SDK_INT >= 24) {// 7.0及以上通过FileProvider安装
            if (Build.VERSION.SDK_INT >= 26) {//Build.VERSION_CODES.O
                // 8.0 检查是否有安装权限
                boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {

                    // The dialog button opens this app's unknown-sources settings screen. When the
                    // activity is an ExActivity, the listener is registered before
                    // startActivityForResult so it sees the result. On RESULT_OK it calls
                    // installApiRequest again, which checks the permission once more; any other
                    // result shows a toast.
                    AlertUtil.alert(activity, "系统提示", "没有安装应用权限，请允许后安装", (dialog, which) -> {
                        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        // The listener compares against this code so that it ignores results from
                        // other activity requests.
                        int requestInstallCode = 24215;
                        if (activity instanceof ExActivity) {
                            ((ExActivity) activity).addOnActionListener(new ExActivity.OnActionListener() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    if (requestCode == requestInstallCode) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            installApiRequest(activity, apkFile);
                                        } else {
                                            /* 跳转起来却不是RESULT_OK 说明尚且没有系统让你安装未知应用的权限 */
                                            AlertUtil.toast("未打开'安装未知来源'开关,无法安装,请打开后重试");
                                        }
                                    }
                                }
                            });
                        }
                        activity.startActivityForResult(intent, requestInstallCode);
                    }, "授权", true);
                    // Stops here, so the installer is not started without permission; the settings
                    // round trip above resumes the install.
                    return;
                }
            }
            installByFileProvider(activity, apkFile);
        } else {
            installApkByOpenFile(activity, apkFile);
        }
    }

    /**
     * Pre-Nougat path with a plain file URI. NEW_TASK is set because the context may be the
     * Application rather than an Activity.
     */
    private static void installApkByOpenFile(Context context, File apkFile) {
        String apkType = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), apkType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void installByFileProvider(Context context, File apkFile) {
        // The authority has to match a FileProvider the app registers, or getUriForFile throws.
        // The read-grant flag lets the installer open the content URI.
        String fileProvider = "com.telnevex.iorder.fileprovider";
        String apkType = "application/vnd.android.package-archive";
        Uri apkUri = FileProvider.getUriForFile(context, fileProvider, apkFile);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(apkUri, apkType);
        context.startActivity(install);
    }

    /**
     * Runs the shell command as a separate process and blocks until it exits. An interrupt
     * restores the thread's interrupt flag, and an IOException from exec is only printed.
     */
    private static void chmod(String command, File file) {
        try {
            Process process = Runtime.getRuntime().exec(command + " " + file.getAbsolutePath());
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Default DownloadListener: on success, it removes the notification and installs, through the
     * top ExActivity's permission check when one exists. Otherwise it starts the installer
     * directly from the application context. Progress and failure are ignored.
     */
    public static class SetupApkHandler implements DownloadListener {
        @Override
        public void onSuccess(int uniId, Notification notification, final URL downloadUrl, File apkFile) {
            if (apkFile.exists()) {
                getNotificationManager().cancel(uniId);
                ExActivity topActivity = ExActivity.getTopActivity();
                if (topActivity != null) {
                    installApiRequest(topActivity, apkFile);
                } else {

                    if (Build.VERSION.SDK_INT >= 24) {
                        installByFileProvider(ExApplication.get(), apkFile);
                    } else {
                        installApkByOpenFile(ExApplication.get(), apkFile);
                    }
                }
            }
        }

        @Override
        public void onProgress(int uniId, Notification notification, int current, int max) {
        }

        @Override
        public void onFailure(int uniId, Notification notification, URL downloadUrl, String reason) {
        }
    }

    /**
     * Fills in a default icon and ticker, requires a non-blank title, posts the initial
     * notification under uniId, then starts a DownloadThread. Every later notification update
     * reuses notificationBuilder and the same uniId, so each notify replaces the previous one.
     */
    public static void download(final int uniId, final URL url, final File outFile, int icon, String ticker, final String contentTitle, final String afterDoneText, final Intent clickBarIntent, final DownloadListener listener) {

        if (icon == 0) {
            icon = RUtils.getRDrawableID("mjkf_ic_stat_download");
        }
        if (ticker == null || ticker.trim().length() == 0) {
            ticker = "开始下载";
        }
        if (contentTitle == null || contentTitle.trim().length() == 0) {
            throw new RuntimeException("you must give the param[contentTitle], for notification bar.");
        }
        final Notification.Builder notificationBuilder = generateNotification(icon, ticker, contentTitle, clickBarIntent);
        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        getNotificationManager().notify(uniId, notification);

        ExApplication application = ExApplication.get();
        String urlString = url.toString();
        DownListener downListener = new DownListener() {
            // Holds the last notification built by progress; canceled passes it on, so it is null
            // if no progress was reported.
            Notification notification;
            @Override
            public void progress(long current, long second, long max) {
                // Percentage is computed in double, then truncated: current 1536 of max 2048 gives
                // 0.75 × 100, which is "75%".
                String per = ((int) (((double) current) / max * 100)) + "%";
                String contentText = "正在下载，已完成 " + per;
                notificationBuilder.setContentTitle(contentTitle);
                notificationBuilder.setContentText(contentText);

                notification = notificationBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                getNotificationManager().notify(uniId, notification);
                // The long byte counts are narrowed to int for the listener.
                if (listener != null)
                    listener.onProgress(uniId, notification, ((int) current), ((int) max));
            }

            @Override
            public void success(String filePath, long current) {
                File srcFile = new File(filePath);
                if (!srcFile.renameTo(outFile)) {
                    FileUtils.copyFile(srcFile, outFile);//当不在同一个分区的时这个方法会失败，所以再尝试拷贝文件的方式
                    srcFile.delete(); // 删除
                }

                // The shared PendingIntent (request code 0) is refreshed with FLAG_UPDATE_CURRENT,
                // so tapping the finished notification delivers the new "outFile" extra.
                clickBarIntent.putExtra("outFile", outFile.getAbsolutePath());
                notificationBuilder.setContentIntent(PendingIntent.getActivity(ExApplication.get(), 0, clickBarIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationBuilder.setSmallIcon(RUtils.getRDrawableID("stat_sys_download_anim0"));
                notificationBuilder.setContentTitle(contentTitle);
                notificationBuilder.setContentText(afterDoneText);

                Notification notification = notificationBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                getNotificationManager().notify(uniId, notification);

                if (listener != null) {
                    // The listener receives outFile whether the move was done by rename or by
                    // copy.
                    listener.onSuccess(uniId, notification, url, outFile);
                }
            }

            @Override
            public void failure(String reason, long current) {
                // A null reason becomes an empty string, so the notification text is always "Error
                // : " plus the reason.
                if (reason == null) reason = "";
                String contentText = "Error : " + reason;
                notificationBuilder.setSmallIcon(RUtils.getRDrawableID("icon"));
                notificationBuilder.setContentTitle(contentTitle);
                notificationBuilder.setContentText(contentText);

                Notification notification = notificationBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                getNotificationManager().notify(uniId, notification);

                if (listener != null) {
                    if (reason == null) reason = "";
                    listener.onFailure(uniId, notification, url, reason);
                }
            }

            @Override
            public void canceled(long current) {
                if (listener != null) {
                    listener.onFailure(uniId, notification, url, "已取消");
                }
            }
        };
        // The thread gets the application context and the URL as a string, and reports back
        // through downListener.
        DownloadThread thread = new DownloadThread(application, urlString, downListener);

        thread.setDaemon(true);
        thread.setName("Download Thread");
        thread.start();
    }

    /**
     * Passing null contentText makes the full overload use its "preparing" default text.
     */
    public static Notification.Builder generateNotification(int icon, String ticker, String contentTitle, Intent intent) {
        return generateNotification(icon, ticker, null, contentTitle, intent);
    }

    /**
     * Builds the builder without posting it. A zero icon and a blank ticker get the same defaults
     * as in download. setDefaults(0) turns off the default sound, vibration and lights. The
     * content PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, so matching intents share
     * one PendingIntent whose extras are overwritten.
     */
    public static Notification.Builder generateNotification(int icon, String ticker, String contentText, String contentTitle, Intent intent) {
        Context mContext = ExApplication.get();
        icon = (icon == 0 ? RUtils.getRDrawableID("mjkf_ic_stat_download") : icon);
        ticker = (ticker == null || ticker.trim().length() == 0 ? "开始下载" : ticker);
        contentText = (contentText == null ? "准备下载中，请稍后" : contentText);

        Notification.Builder mNotificationBuilder = new Notification.Builder(mContext);
        mNotificationBuilder.setSmallIcon(icon);
        mNotificationBuilder.setTicker(ticker);
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(pendingIntent);

        mNotificationBuilder.setContentTitle(contentTitle);
        mNotificationBuilder.setContentText(contentText);

        mNotificationBuilder.setDefaults(0);
        return mNotificationBuilder;
    }

    /**
     * Created on first use from the application context, then served from mNotificationManager.
     */
    public static NotificationManager getNotificationManager() {
        if (mNotificationManager != null) return mNotificationManager;
        ExApplication mContext = ExApplication.get();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager;
    }


    /**
     * Callback contract for download. The uniId and notification passed in are the ones last
     * posted, and current and max are narrowed to int.
     */
    public interface DownloadListener {
        void onSuccess(int uniId, Notification notification, final URL downloadUrl, File apkFile);

        void onProgress(int uniId, Notification notification, int current, int max);

        void onFailure(int uniId, Notification notification, URL downloadUrl, String reason);
    }


    /**
     * Copies the asset named packageName into downloadDir, deleting any existing file with that
     * name first, then installs it through installApk. A failed open or copy is printed, and
     * nothing is installed.
     */
    public static void installApkFromAssert(ExActivity activity, String packageName) {
        try {
            InputStream inputStream = activity.getResources().getAssets().open(packageName);
            File apkFile = new File(downloadDir, packageName);
            if (apkFile.exists()) {
                apkFile.delete();
            }
            com.telnevex.core.utils.FileUtils.copyInputStreamToFile(inputStream, apkFile);
            installApk(activity, apkFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for execute. onSuccess and onFailure must be implemented; onDownloadProgress does
     * nothing unless it is overridden.
     */
    public static abstract class ApkListener {
        public abstract void onSuccess(File apkFile);

        public void onDownloadProgress(int uniId, Notification notification, int current, int max) {
        }

        public abstract void onFailure(String reason);
    }
}
