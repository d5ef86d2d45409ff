/*
 * Downloads a URL into a new timestamp-named file under the app's files/temp directory on the
 * calling thread. It reports either the file or the IOException message through a Callback.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.iorder.http.HttpAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {

    public static void download(String url, Callback callback) {
        try {
            File tempFile;
            try (InputStream is = HttpAccess.openUrl(url)) {
                tempFile = createTempFile();
                FileUtils.copyInputStreamToFile(is, tempFile);
            }
            // Reached only after the stream is closed, so the file is complete when handed over. A
            // failure to create the temp directory is a RuntimeException and does not reach
            // failure.
            callback.success(tempFile);
        } catch (IOException e) {
            callback.failure(e.getMessage());
        }
    }

    private static File createTempFile() {
        File dir = new File(ExApplication.get().getFilesDir(), "temp");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("can not create temp dir");
        }
        return new File(dir, System.currentTimeMillis() + ".tmp");
    }

    public static abstract class Callback {
        public abstract void success(File file);

        /**
         * Failures are ignored unless a subclass overrides this.
         */
        public void failure(String reason) {
        }
    }
}
