/*
 * Resolves an image URL to a file in the app's private images directory, downloading it when no
 * file exists yet. read looks first in an in-memory LruCache of Files, then on disk, then
 * downloads and checks the disk again, and hands the File or null to the callback. Cache key and
 * file name are both the URL's MD5 string plus a type suffix. Concurrent reads of one URL share a
 * single download: the first registers a lock object in mDownloadMap, and the others wait on it
 * until that entry is removed. The directory, pool and screen side are fixed once at class load,
 * which throws if the directory cannot be made.
 */
package com.telnevex.iorder.utils.image;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.iorder.ui.UtilCallback;
import com.qualenix.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageFileLoader {
    /**
     * Held only around the existence check in loadImageFromLocal.
     */
    private static final Object mLock = new Object();
    /**
     * With the default sizeOf each entry counts as 1, so the limit is 5000 Files, not bytes.
     */
    private final static LruCache<String, File> fileMap = new LruCache<String, File>(5000);
    /**
     * An entry maps a URL to the monitor its waiters block on, and exists only between
     * registration and the end of that URL's download.
     */
    private static final Map<String, Object> mDownloadMap = new ConcurrentSkipListMap<String, Object>();
    private static File ImageDIR;

    private static ExecutorService cachedThreadPool;

    private static final String TAG = "ImageLoader";
    /**
     * The longer screen side in pixels, read once; a 1080x1920 screen gives 1920.
     */
    private static final int load_max_image_side;

    static {
        DisplayMetrics dm = ExApplication.get().getResources().getDisplayMetrics();
        load_max_image_side = (dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels);

        // Core 5, at most 128 threads, and idle extras end after 20 seconds. A SynchronousQueue
        // holds no tasks, so with all 128 busy CallerRunsPolicy runs the load on the submitting
        // thread, which in read is the main thread.
        cachedThreadPool = new ThreadPoolExecutor(5, 128, 20,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new LoadImageThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Under getFilesDir, so in app-private internal storage.
        File imageDir = new File(ExApplication.get().getFilesDir(), "images");
        if (!imageDir.exists()) {
            if (!imageDir.mkdirs()) {
                throw new RuntimeException("can not create image dir");
            }
        }
        ImageDIR = imageDir;
    }

    /**
     * Names threads pool-N-thread-M, where N counts factories and M counts threads within this
     * factory.
     */
    static class LoadImageThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        LoadImageThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            // A new thread inherits the creator's daemon flag, so it is cleared explicitly.
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

    /**
     * Empties only the memory map. Files on disk stay, so the next read finds them again through
     * loadImageFromLocal.
     */
    public static void clear() {
        synchronized (fileMap) {
            fileMap.evictAll();
        }
    }

    /**
     * Its lower-cased name is the file-name suffix in getKey, so ORIG gives the MD5 string
     * followed by "_orig".
     */
    public enum LoadType {
        MIN(200), MAX(load_max_image_side), ORIG(-1);
        int maxSide;

        LoadType(int maxSide) {
            this.maxSide = maxSide;
        }
    }

    /**
     * On a cache hit the callback runs at once. Otherwise, on the main thread it runs later on the
     * main looper; off it, the load runs on the calling thread, as ImageLoader.read does on a
     * thread without a looper, and the callback runs before this returns. It gets null if the
     * lookup or download failed.
     */
    public static void read(final String url, final UtilCallback<File> callback) {
        // One key serves as both the map key and the file name inside ImageDIR.
        final String key = getKey(url, LoadType.ORIG);
        synchronized (fileMap) {
            // A hit returns the File without touching the disk; clearCacheFile calls clear first
            // so deleted files are not handed out from here.
            final File file = fileMap.get(key);
            if (file != null) {
                callback.callback(file);
                return;
            } else {
                fileMap.remove(key);
            }
        }
        // A Handler is made only on the main thread, where it binds to the main looper. Whether it
        // exists decides both pool versus inline and posted versus direct callback.
        final Handler handler = Looper.myLooper() == Looper.getMainLooper() ? new Handler() : null;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                File file = null;

                try {
                    // The disk is checked before any network use, so a file saved by an earlier
                    // run is reused.
                    file = loadImageFromLocal(url, LoadType.ORIG);
                    if (file == null) {
                        // The result is read back from disk rather than returned. For a thread
                        // that only waited on another's download, this is how it learns whether
                        // that download succeeded.
                        downloadImageFromURL(url);
                        file = loadImageFromLocal(url, LoadType.ORIG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = e.getMessage();
                    if (errMsg == null) {
                        errMsg = e.getClass().getSimpleName();
                    }
                    Log.e(TAG, errMsg);
                }
                // Only successes are cached, so a failed URL is tried again on the next read.
                if (file != null) {
                    synchronized (fileMap) {
                        fileMap.put(key, file);
                    }
                }
                final File fFile = file;
                if (handler == null) {
                    callback.callback(fFile);
                    return;
                }
                // The load ran on a pool thread, so the callback is sent back to the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(fFile);
                    }
                });
            }

            private void downloadImageFromURL(String url) {
                try {
                    boolean existDownload = false;
                    Object tempLock;
                    // Check and put happen under one lock so that exactly one thread per URL
                    // becomes the downloader; the concurrent map alone would not make the pair
                    // atomic.
                    synchronized (mDownloadMap) {
                        if (!mDownloadMap.containsKey(url)) {
                            Log.i("ImageFileLoader", "Download Image URL[" + url + "]");
                            tempLock = new Object();
                            mDownloadMap.put(url, tempLock);
                        } else {
                            existDownload = true;
                            tempLock = mDownloadMap.get(url);
                        }
                    }

                    if (!existDownload) {
                        try {
                            InputStream inputStream = new URL(url).openStream();
                            // The same name getKey gives for ORIG, which is what
                            // loadImageFromLocal checks afterwards.
                            File imageFile = new File(ImageDIR, getKey(url, LoadType.ORIG));
                            FileUtils.copyInputStreamToFile(inputStream, imageFile);
                            Log.i("ImageFileLoader", "URL downloaded [" + url + "]");
                        } finally {
                            // Done or failed, the entry goes, so a later read of this URL downloads
                            // it again, and the waiters wake.
                            synchronized (tempLock) {
                                mDownloadMap.remove(url);
                                tempLock.notifyAll();
                            }
                        }
                    } else {
                        Log.i("ImageFileLoader", "URL In download... [" + url + "]");
                        // The waiter holds tempLock while checking, and the downloader removes the
                        // entry and calls notifyAll while holding it, so the wake-up cannot fall
                        // between the check and wait().
                        synchronized (tempLock) {
                            try {
                                // A download that ended before this wait has removed its entry.
                                while (mDownloadMap.get(url) == tempLock) {
                                    tempLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("ImageFileLoader", "URL downloaded [" + url + "]");
                    }
                } catch (IOException e) {
                    e.fillInStackTrace();
                    // The finally block has already released waiters. The unchecked exception
                    // carries the IOException to run's catch, which logs it.
                    throw new RuntimeException(e);
                }
            }

            private File loadImageFromLocal(String url, LoadType loadType) {
                synchronized (mLock) {
                    File imageFile = new File(ImageDIR, getKey(url, loadType));
                    if (imageFile.exists()) {
                        return imageFile;
                    } else {
                        return null;
                    }
                }
            }
        };
        if (handler != null) {
            cachedThreadPool.execute(load);
        } else {
            load.run();
        }
    }

    /**
     * The same url and type always give the same key, which is what lets the disk check find
     * earlier downloads.
     */
    private static String getKey(String url, LoadType type) {
        String md5 = MD5Utils.MD5(url);
        return md5 + "_" + type.name().toLowerCase();
    }

    /**
     * Deletes every file in the image directory and forgets the Files handed out for them. Only
     * new download registrations are held off by this lock; a copy already running continues.
     */
    public static void clearCacheFile() {
        clear();
        // Holding mDownloadMap while deleting keeps new downloads from registering during the
        // sweep.
        synchronized (mDownloadMap) {
            if (ImageDIR != null) {
                File[] files = ImageDIR.listFiles();
                for (File file : files) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
