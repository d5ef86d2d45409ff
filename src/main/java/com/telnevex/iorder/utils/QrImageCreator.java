/*
 * Renders a string as a square black-on-white QR bitmap and can composite it onto a background
 * image loaded from assets at a given offset.
 */
package com.telnevex.iorder.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.IOUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class QrImageCreator {
    public static Bitmap create(String url, int codeWidth) {
        try {
            ExApplication context = ExApplication.get();
            // Zero or negative width falls back to the display width in pixels.
            if (codeWidth <= 0)
                codeWidth = context.getResources().getDisplayMetrics().widthPixels;
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }

            Hashtable<EncodeHintType, String> hst = new Hashtable<>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // The UTF-8 hint lets non-ASCII text encode correctly.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, codeWidth, codeWidth, hst);

            int[] pixels = new int[codeWidth * codeWidth];
            for (int i = 0; i < codeWidth; i++) {
                for (int j = 0; j < codeWidth; j++) {
                    // matrix.get takes (x, y), so row i, column j maps to index i * codeWidth + j;
                    // with width 200, x 5 and y 3 give index 605.
                    if (matrix.get(j, i)) {
                        pixels[i * codeWidth + j] = 0xff000000;
                    } else {
                        pixels[i * codeWidth + j] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(codeWidth, codeWidth,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, codeWidth, 0, 0, codeWidth, codeWidth);
            return bitmap;
        } catch (WriterException e) {
            // Encoding errors are rethrown unchecked, so callers see no checked exception.
            throw new RuntimeException(e);
        }
    }

    public static Bitmap createByBg(String codeUrl, int codeWidth, String bgAssetRes, int drawToBgLeft, int drawToBgTop) {
        // Both intermediate bitmaps are released after combining; the caller owns the returned
        // image.
        Bitmap bitmap = create(codeUrl, codeWidth);

        Bitmap background;
        try {
            InputStream open = ExApplication.get().getAssets().open(bgAssetRes);
            background = BitmapFactory.decodeStream(open);
            IOUtils.closeQuietly(open);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Bitmap shareImg = BitmapUtil.combineBitmap(background, bitmap, drawToBgLeft, drawToBgTop);
        BitmapUtil.release(bitmap);
        BitmapUtil.release(background);

        return shareImg;
    }

}
