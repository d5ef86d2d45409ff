/*
 * Keeps a background image for the view with id root_view. The image is cached in a static
 * BitmapDrawable and stored on disk as cpff_bg.jpg in the app's files directory. execute reuses
 * the cached drawable while its bitmap is live; otherwise checkExecute starts a low-priority
 * daemon thread. That thread asks the server for the image length and compares it with the length
 * saved in preferences. When they differ it downloads the new file, and it posts the background to
 * the UI thread through a Handler. A server length of -404 removes the local file, the saved
 * length and the cached drawable.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;

import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.http.HttpAccess;
import com.qualenix.logger.Log;

import java.io.File;
import java.io.IOException;

public class CpffBackgroundHandler {

    private static BitmapDrawable cpffBackground;

    private static final String TAG = "CpffBackgroundHandler";

    private static final String key = "current_cpff_bg_length";

    public static void execute(Activity activity) {
        // The drawable is rebuilt when absent or when its bitmap has been recycled; a drawable
        // whose bitmap is null is reused as it is.
        if (cpffBackground == null || (cpffBackground.getBitmap() != null && cpffBackground.getBitmap().isRecycled())) {
            cpffBackground = null;

            checkExecute(activity);
        } else {
            BitmapDrawable drawable = cpffBackground;
            View rootView = activity.getWindow().getDecorView().findViewById(R.id.root_view);
            rootView.setBackgroundDrawable(drawable);
        }
    }

    public static void checkExecute(final Activity activity) {
        // The Handler binds to the calling thread, and the posted runnables change views, so
        // checkExecute has to be called from the UI thread.
        final Handler handler = new Handler();

        final Thread thread = new Thread(new Runnable() {

            final File cpffBgFile = new File(activity.getFilesDir(), "cpff_bg.jpg");

            @Override
            public void run() {
                try {
                    execute();
                } catch (Exception e) {
                    logException(e);
                }
            }

            // The exception class, message and each stack frame go into one log entry.
            private void logException(Exception e) {
                StringBuilder buffer = new StringBuilder();
                StackTraceElement[] stackTraceElements = e.getStackTrace();

                buffer.append(e.getClass())
                        .append(":").append(e.getMessage())
                        .append("\n");

                for (StackTraceElement element : stackTraceElements) {
                    buffer.append(element).append("\n");
                }

                Log.e(TAG, buffer.toString());
            }

            void execute() {
                SharedPreferences sp =  SharedPreferencesUtils.getMinJieKaiFaProperties(activity);

                try {
                    final int newLength = HttpAccess.readCpffBgLength();
                    // -404 means the server has no background, so all local traces of the old one
                    // are removed.
                    if (newLength == -404){
                        cpffBgFile.delete();

                        sp.edit().remove(key).apply();

                        cpffBackground = null;

                    }else if (newLength != sp.getInt(key, -1)) {
                        // The local image is shown at once while the new one downloads.
                        loadLocalBackground();

                        String url = HttpAccess.getCpffBgURL();

                        FileDownloader.download(url, new FileDownloader.Callback() {
                            @Override
                            public void success(File file) {
                                //文件已经存在，而且无法删除
                                if (cpffBgFile.exists() && !cpffBgFile.delete()) {
                                    Log.e(TAG, "download new cpff_bg , but can not delete old file.");
                                } else {
                                    // A failed rename also leaves the saved length unchanged, so
                                    // the download is retried later.
                                    if (!file.renameTo(cpffBgFile)) {
                                        Log.e(TAG, "new file rename to cpff_bg error.");
                                        return;
                                    }

                                    // The length is saved only after the new file is in place, so
                                    // a crash before this point leads to another download.
                                    sp.edit().putInt(key, newLength).apply();

                                    // The old drawable is dropped before the new drawable replaces
                                    // it; its bitmap is not recycled, since views may still show it.
                                    if (cpffBackground != null && cpffBackground.getBitmap() != null && !cpffBackground.getBitmap().isRecycled()){
                                        cpffBackground = null;
                                    }

                                    // The new drawable is decoded on the download callback's
                                    // thread, not on the UI thread.
                                    cpffBackground = new BitmapDrawable(activity.getResources(), cpffBgFile.getAbsolutePath());

                                    setBackgroundInUIThread();
                                }
                            }
                        });
                    } else {
                        loadLocalBackground();
                    }
                } catch (IOException e) {
                    logException(e);
                    //读取失败时使用本地背景
                    loadLocalBackground();
                }
            }

            private void loadLocalBackground() {
                // The file is decoded from disk only when there is no live drawable; otherwise the
                // cached one is posted again.
                if (cpffBackground == null || cpffBackground.getBitmap() == null || cpffBackground.getBitmap().isRecycled()) {
                    cpffBackground = null;

                    if (cpffBgFile.exists()) {
                        cpffBackground = new BitmapDrawable(activity.getResources(), cpffBgFile.getAbsolutePath());
                    }
                }
                setBackgroundInUIThread();
            }

            private void setBackgroundInUIThread() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is checked again on the UI thread because it may have been
                        // cleared or recycled between post and run.
                        if (cpffBackground != null && cpffBackground.getBitmap() != null && !cpffBackground.getBitmap().isRecycled()) {
                            activity.getWindow().getDecorView().findViewById(R.id.root_view)
                                    .setBackgroundDrawable(cpffBackground);
                        }
                    }
                });
            }
        });
        // As a daemon thread it does not keep the process alive, and minimum priority keeps it
        // behind UI work.
        thread.setDaemon(true);
        //线程优先级最低
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("Check And Download CPFF Background Thread");

        thread.start();
    }
}
