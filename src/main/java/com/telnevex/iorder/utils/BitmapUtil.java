package com.telnevex.iorder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;

import com.telnevex.core.app.AbstractCoreApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: PNG bytes and base64, drawing one bitmap onto another, share files.
 */
public class BitmapUtil {

    /**
     * PNG bytes of bmp; needRecycle frees bmp afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            release(bmp);
        }
        return out.toByteArray();
    }

    /**
     * A new bitmap: background with foreground drawn at (left, top).
     */
    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground, int left, int top) {
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(foreground, left, top, null);
        return result;
    }

    public static void release(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The PNG of bitmap, base64 encoded on one line.
     */
    public static String toBase64Png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Writes bitmap as a PNG named fileName into the app's share folder (external cache when there
     * is one), for other apps to read; recycle frees bitmap afterwards.
     */
    public static File toShareFile(Bitmap bitmap, String fileName, boolean recycle) {
        Context context = AbstractCoreApplication.getInstance();
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(base, "share");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("can not create " + dir);
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // written already
                }
            }
            if (recycle) {
                release(bitmap);
            }
        }
        return file;
    }
}
