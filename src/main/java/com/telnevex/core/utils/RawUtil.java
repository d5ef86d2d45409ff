/*
 * Reads raw resources of the application, either as a whole string decoded with a given charset
 * (UTF-8 by default) or as an open stream.
 */
package com.telnevex.core.utils;

import com.telnevex.core.app.ExApplication;

import java.io.IOException;
import java.io.InputStream;

public class RawUtil {

    public static String GetString(int id) {
        return GetString(id, "utf-8");
    }

    public static String GetString(int id, String charset) {
        InputStream is = null;
        try {
            is = ExApplication.get().getResources().openRawResource(id);
            // The buffer is sized from available() and filled by a single read call; an
            // IOException yields null instead.
            int length = is.available();
            byte[] raw = new byte[length];
            is.read(raw, 0, length);
            return new String(raw, charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream GetInputStream(int id) {
        return ExApplication.get().getResources().openRawResource(id);
    }

}
