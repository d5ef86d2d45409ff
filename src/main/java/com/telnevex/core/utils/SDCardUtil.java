package com.telnevex.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SDCardUtil {

    /**
     * A writable folder for dir ("iorder/logs"): under the external storage when it is mounted,
     * else under the app's files folder. The folder is made when missing; null when it cannot be.
     */
    public static String getWriteDir(Context context, String dir) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = Environment.getExternalStorageDirectory();
        }
        File folder = base == null ? null : new File(base, dir);
        if (folder == null || !(folder.isDirectory() || folder.mkdirs()) || !folder.canWrite()) {
            folder = new File(context.getFilesDir(), dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
        }
        return folder.getAbsolutePath();
    }
}
