/*
 * Sends a text report to a fixed HTTP endpoint as a URL-encoded query parameter, on a background
 * task so the caller does not wait.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.utils.IOUtils;
import com.telnevex.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class UtilAndroidDebug {
    public static void log(String report) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                InputStream is = null;

                try {
                    // UTF-8 encoding keeps spaces and symbols intact in the query string; the
                    // response stream is opened but not read.
                    URL url = new URL("http://192.168.1.246:8080/imgm/android_debug.jsp?report=" + URLEncoder.encode(params[0], "utf-8"));
                    URLConnection openConnection = url.openConnection();
                    openConnection.connect();
                    is = openConnection.getInputStream();
                } catch (IOException e) {
                    // Failures are only printed; the caller never learns of them.
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                }
                return null;
            }
        }.execute(report);
    }
}
