package com.telnevex.iorder.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.telnevex.core.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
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
     * A copy of bg with fg drawn on it, fg's top-left corner at (left, top).
     */
    public static Bitmap combineBitmap(Bitmap bg, Bitmap fg, int left, int top) {
        Bitmap result = bg.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(fg, left, top, null);
        return result;
    }

    /**
     * Recycles the bitmap; null or an already recycled one is ignored.
     */
    public static void release(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap as PNG, Base64 encoded.
     */
    public static String toBase64Png(Bitmap bitmap) {
        return Base64.encode(bmpToByteArray(bitmap, false));
    }

    /**
     * Writes the bitmap as PNG to the external Download folder (which the app's FileProvider
     * shares) under fileName; with needRecycle the bitmap is recycled afterwards.
     */
    public static File toShareFile(Bitmap bitmap, String fileName, boolean needRecycle) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) {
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
                } catch (IOException ignore) {
                }
            }
            if (needRecycle) {
                release(bitmap);
            }
        }
        return file;
    }
}
