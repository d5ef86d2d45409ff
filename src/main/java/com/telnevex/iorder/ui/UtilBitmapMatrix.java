/*
 * Scales an image file so that its longer side equals a target pixel size, and can write the
 * result as a JPEG. matrixToFile chains matrix and outToFileAndRecycle. It returns false when
 * decoding, scaling or writing fails.
 */
package com.telnevex.iorder.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.telnevex.core.utils.IOUtils;
import com.qualenix.logger.Log;

import java.io.File;
import java.io.FileOutputStream;

public class UtilBitmapMatrix {

    public static boolean matrixToFile(String filePath, String diskFilePath, int bitmapMatrix) {
        Bitmap bitmap = matrix(filePath, bitmapMatrix);
        if (bitmap != null) {
            return outToFileAndRecycle(bitmap, diskFilePath);
        }
        return false;
    }

    /**
     * The bitmap is recycled in every case, so callers must not use it afterwards. true is
     * returned whenever no exception is thrown.
     */
    private static boolean outToFileAndRecycle(Bitmap bitmap, String diskFilePath) {
        File out = new File(diskFilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            Log.e("UtilBitmapMatrix", e.getMessage(), e);
            return false;
        } finally {
            bitmap.recycle();
            IOUtils.closeQuietly(fos);
        }

        return true;
    }

    public static Bitmap matrix(String filePath, int bitmapMatrix) {
        Bitmap bitmap = null;
        Bitmap temp = null;

        try {

            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) return null;

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();

            float scale;

            // Example: a 4000x3000 image with target 1000 gives scale 0.25 and a 1000x750 result.
            // Square images use the height, and smaller images are enlarged.
            if (bw > bh) {
                scale = (float) bitmapMatrix / bw;
            } else {
                scale = (float) bitmapMatrix / bh;
            }

            // Reporting a non-identity matrix stops createBitmap from handing back the source
            // bitmap itself when the scale is 1.
            Matrix matrix = new Matrix() {
                @Override
                public boolean isIdentity() {
                    return false;
                }
            };
            matrix.postScale(scale, scale);

            temp = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);

            return temp;
        } catch (Exception e) {
            Log.e("UtilBitmapMatrix", "matrix error", e);
        } finally {
            // The decoded source is recycled unless it is the returned bitmap. After an exception
            // temp is still null, so the source is freed.
            if (bitmap != null && !bitmap.isRecycled() && bitmap != temp) {
                bitmap.recycle();
            }
        }

        return null;
    }

}
