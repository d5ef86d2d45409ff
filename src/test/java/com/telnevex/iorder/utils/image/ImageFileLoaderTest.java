package com.telnevex.iorder.utils.image;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnevex.stub.server.RestaurantServer;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Images read off the main thread, as a background job reads them: the callback runs before read()
 * returns, a failed download is tried again, and a cleared cache downloads the image again.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFileLoaderTest {

    @Test
    public void aFailedOrClearedImageIsDownloadedAgainOnTheSameThread() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        server.files.put("img/dish.png", state -> new byte[]{1, 2, 3});
        String base = "http://127.0.0.1:" + server.getPort() + "/img/";
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            assertNull(read(worker, base + "missing.png"));
            assertNull(read(worker, base + "missing.png"));
            assertTrue(read(worker, base + "dish.png").exists());

            ImageFileLoader.clearCacheFile();
            assertTrue(read(worker, base + "dish.png").exists());
        } finally {
            worker.shutdownNow();
            server.stop();
        }
    }

    /** Reads url on the worker thread and gives what the callback got before read() returned. */
    private static File read(ExecutorService worker, String url) throws Exception {
        return worker.submit(() -> {
            File[] got = {null};
            boolean[] called = {false};
            ImageFileLoader.read(url, file -> {
                got[0] = file;
                called[0] = true;
            });
            assertTrue("no callback before read() returned: " + url, called[0]);
            return got[0];
        }).get(20, TimeUnit.SECONDS);
    }
}
