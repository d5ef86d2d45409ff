/*
 * Loads an image URL as a Bitmap scaled to one of several sizes, keeping a memory cache and one
 * file per size in the app's images directory. read checks the LruCache, then the file for the
 * requested size, then builds that file from the full-size ORIG file, and downloads ORIG and
 * builds again only when ORIG is also missing. A KeyFetcher turns URL and size into both the cache
 * key and the file name, so one fetcher must be used throughout. Disk steps share mLock so
 * decoding, re-encoding and renaming do not interleave.
 */
package com.telnevex.iorder.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.telnevex.core.app.ApplicationUtils;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.IOUtils;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.iorder.ui.UtilCallback;
import com.qualenix.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {
    private static final Object mLock = new Object();

    private static final LruCache<String, Bitmap> bitmapMap;

    private static ExecutorService cachedThreadPool;

    private static final String TAG = "ImageLoader";
    private static final int load_max_image_side;

    static {
        // Heap limit in KB; an eighth of it becomes the cache budget, so a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        DisplayMetrics dm = ExApplication.get().getResources().getDisplayMetrics();
        load_max_image_side = (dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels);


        bitmapMap = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in KB to match cacheSize. A 1000x1000 ARGB_8888 bitmap has 4000 row
                // bytes times 1000 rows, about 3906 KB.
                return getBitmapSize(bitmap) / 1024;
            }

            public int getBitmapSize(Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        // A SynchronousQueue keeps no backlog, so once 128 threads are busy CallerRunsPolicy runs
        // the load on the caller's thread.
        cachedThreadPool = new ThreadPoolExecutor(5, 128, 20,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new LoadImageThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Threads are named pool-N-thread-M, are non-daemon and run at lowest priority.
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
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

    private static File mImageDir = null;

    /**
     * Resolved on first call and reused afterwards; every disk step finds its files through here.
     */
    private static File getImageDir() {
        if (mImageDir == null) {
            File imageDir = new File(ApplicationUtils.getContext().getFilesDir(), "images");
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            mImageDir = imageDir;
        }
        return mImageDir;
    }

    /**
     * Iterates over a snapshot copy so entries can be removed during the loop. Bitmaps given to
     * earlier callbacks are recycled too, so views still holding them must not draw them after
     * this.
     */
    public static void clear() {
        synchronized (bitmapMap) {
            for (String key : bitmapMap.snapshot().keySet()) {
                Bitmap bitmap = bitmapMap.get(key);
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmapMap.remove(key);
            }
            bitmapMap.snapshot().clear();
        }
    }

    /**
     * A class with a public constructor, so callers can define sizes beyond the three built in.
     * maxSide bounds the decoded image's longer side.
     */
    public static class LoadType {
        public static LoadType MIN = new LoadType("MIN", 200);
        public static LoadType MAX = new LoadType("MAX", load_max_image_side);
        /**
         * The value -1 makes calculateInSampleSize return a non-positive sample size, which
         * BitmapFactory treats as 1, so ORIG decodes at full resolution.
         */
        public static LoadType ORIG = new LoadType("ORIG", -1);
        String name;
        int maxSide;

        String name() {
            return name;
        }

        public LoadType(String name, int maxSide) {
            this.name = name;
            this.maxSide = maxSide;
        }
    }

    /**
     * Requests the 200-pixel MIN size; loadMax and loadOrig differ only in the size.
     */
    public static void load(String url, UtilCallback<Bitmap> callback) {
        read(url, LoadType.MIN, true, callback, new KeyFetcher());
    }

    public static void loadMax(String url, UtilCallback<Bitmap> callback) {
        read(url, LoadType.MAX, true, callback, new KeyFetcher());
    }

    public static void loadOrig(String url, UtilCallback<Bitmap> callback) {
        read(url, LoadType.ORIG, true, callback, new KeyFetcher());
    }

    /**
     * With inThread false, everything runs on the caller's thread before this returns. With true,
     * on a thread with a looper the work runs on the pool and the callback runs on that looper; a
     * thread without a looper runs it as with false. A cache hit calls back at once either way.
     */
    public static void read(final String url, final LoadType loadType, boolean inThread, final UtilCallback<Bitmap> callback, KeyFetcher keyFetcher) {
        // The key names both the memory entry and this size's file on disk.
        final String key = keyFetcher.getKey(url, loadType);
        synchronized (bitmapMap) {
            Bitmap bitmap = bitmapMap.get(key);
            // A recycled bitmap is dropped from the cache and reloaded rather than returned.
            if (bitmap != null && !bitmap.isRecycled()) {
                callback.callback(bitmap);
                return;
            } else {
                bitmapMap.remove(key);
            }
        }
        TagRunnable<Handler> runnable = new TagRunnable<Handler>() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Cheapest first: the stored file for this size needs no scaling, ORIG needs a
                    // decode and re-encode, and the network comes last.
                    bitmap = loadImageFromLocal(url, loadType);
                    if (bitmap == null) {
                        bitmap = loadImageFromOrigImage(url, loadType);
                        if (bitmap == null) {
                            downloadImageFromURL(url);
                            bitmap = loadImageFromOrigImage(url, loadType);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = e.getMessage();
                    if (errMsg == null) {
                        errMsg = e.getClass().getSimpleName();
                    }
                    Log.e(TAG, errMsg);
                }
                if (bitmap != null) {
                    synchronized (bitmapMap) {
                        bitmapMap.put(key, bitmap);
                    }
                }
                final Bitmap fBitmap = bitmap;
                // The tag is set only on the pooled path in read, so a null tag means the caller
                // is waiting inline.
                final Handler handler = getTag();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Quitting first is still safe because the current message finishes,
                            // so the callback below runs before that looper's loop() returns.
                            quitLoopHandler(handler);
                            callback.callback(fBitmap);
                        }
                    });
                } else {
                    callback.callback(fBitmap);
                }
            }

            // Writes into a temp file, then renames under mLock, so loaders holding mLock see
            // either no ORIG file or a complete one.
            private void downloadImageFromURL(String url) {
                try {
                    InputStream inputStream = new URL(url).openStream();
                    final String key = keyFetcher.getKey(url, LoadType.ORIG);
                    File imageFile = new File(getImageDir(), key);
                    // Made in the images directory itself so renameTo stays on one file system.
                    File tmpFile = File.createTempFile(key, ".tmp", getImageDir());
                    try {
                        FileUtils.copyInputStreamToFile(inputStream, tmpFile);
                        synchronized (mLock) {
                            if (!tmpFile.renameTo(imageFile)) {
                                throw new IOException("can not rename imageFile");
                            }
                        }
                    } finally {
                        // After a successful rename the temp file no longer exists and this delete
                        // does nothing; after a failure it removes the partial file.
                        tmpFile.delete();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // Builds this size's file from ORIG and returns the decoded bitmap, or null when ORIG
            // is absent.
            private Bitmap loadImageFromOrigImage(String url, LoadType loadType) {
                synchronized (mLock) {
                    final String key = keyFetcher.getKey(url, LoadType.ORIG);
                    File origImageFile = new File(getImageDir(), key);
                    DecodeResult decodeResult = null;
                    if (origImageFile.exists()) {
                        FileOutputStream fos = null;
                        try {
                            File imageFile = null;
                            try {
                                // The same bound is used for width and height, so only the longer
                                // side is limited.
                                decodeResult = decodeSampledBitmapFromResource(origImageFile.getAbsolutePath(), loadType.maxSide, loadType.maxSide);
                                if (decodeResult.bitmap == null) {
                                    // An ORIG that will not decode is deleted, so the next read
                                    // downloads it again.
                                    if (!origImageFile.delete()) {
                                        Log.e(TAG, "can not delete origImageFile");
                                    }
                                } else {
                                    final String loadTypeKey = keyFetcher.getKey(url, loadType);
                                    imageFile = new File(getImageDir(), loadTypeKey);
                                    // Any older file for this size is replaced.
                                    if (imageFile.exists()) {
                                        if (!imageFile.delete()) {
                                            throw new IOException("can not delete imageFile");
                                        }
                                    }
                                    if (!imageFile.createNewFile()) {
                                        throw new IOException("can not create imageFile");
                                    }
                                    fos = new FileOutputStream(imageFile);
                                    // The format follows the source's MIME type, so PNG stays PNG
                                    // and other formats become JPEG.
                                    decodeResult.bitmap.compress(decodeResult.getCompressFormat(), 100 /*ignored for PNG*/, fos);
                                }
                            } catch (IOException e) {
                                imageFile.delete();
                                throw new RuntimeException(e);
                            }
                        } finally {
                            // Closes the stream on success and on failure.
                            IOUtils.closeQuietly(fos);
                        }
                    }
                    if (decodeResult != null) {
                        return decodeResult.bitmap;
                    } else {
                        return null;
                    }
                }
            }

            // Decodes the stored file at its saved size. A file that will not decode is deleted,
            // so the next read rebuilds it from ORIG.
            private Bitmap loadImageFromLocal(String url, LoadType loadType) {
                synchronized (mLock) {
                    File imageFile = new File(getImageDir(), keyFetcher.getKey(url, loadType));
                    Bitmap bitmap = null;
                    if (imageFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        if (bitmap == null) {
                            imageFile.delete();
                        }
                    }
                    return bitmap;
                }
            }
        };
        // The pooled path needs a looper to post the callback to; otherwise all the work runs
        // here.
        if (inThread && Looper.myLooper() != null) {
            loopPrepare();
            runnable.setTag(new Handler());
            // If CallerRunsPolicy runs this on the current thread, the callback is still posted
            // and runs only once this thread's looper handles it.
            cachedThreadPool.execute(runnable);
            // On a looper thread other than main this enters Looper.loop(), which returns after
            // quitLoopHandler quits that looper in the posted callback.
            loopMyLooper();
        } else {
            runnable.run();
        }
    }

    private static void loopMyLooper() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        if (myLooper != null && mainLooper != myLooper) {// 非主线程
            Looper.loop();
        }
    }

    private static void loopPrepare() {
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {// 非主线程
            Looper.prepare();
        }
    }

    private static void quitLoopHandler(Handler handler) {
        if (Looper.getMainLooper() != handler.getLooper()) {// 此方法不在主线程，需要关闭loop
            handler.getLooper().quit();
        }
    }

    /**
     * Divides the longer side by its requested bound; on a tie the width is used. A 4000x3000
     * image with bound 1080 gives 4000 / 1080 = 3, which BitmapFactory rounds down to the power of
     * two 2, decoding 2000x1500.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int maxSide = width;
            int maxReqSide = reqWidth;
            if (height > width) {
                maxSide = height;
                maxReqSide = reqHeight;
            }
            // With the ORIG bound of -1 this gives a negative value, for example 4000 / -1 =
            // -4000, which BitmapFactory treats as 1.
            if (maxSide > maxReqSide) {
                inSampleSize = maxSide / maxReqSide;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes twice: the first pass fills only the bounds and MIME type, and the second decodes
     * with sampling. A file that will not decode still yields a DecodeResult whose bitmap is null.
     */
    public static DecodeResult decodeSampledBitmapFromResource(final String filePath, final int reqWidth, final int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final Bitmap retBitmap = BitmapFactory.decodeFile(filePath, options);

        String outMimeType = options.outMimeType;
        if (outMimeType == null) {
            // The MIME type is null when the file could not be read as an image.
            outMimeType = "NULL";
        }
        Log.i("ImageLoader.decodeSampledBitmapFromResource2", outMimeType);
        return new DecodeResult(retBitmap, options);
    }

    /**
     * The default naming; a subclass changes cache keys and file names together, and removeCache
     * must be given the same fetcher that read used.
     */
    public static class KeyFetcher {
        public String getKey(String url, LoadType type) {
            String md5 = MD5Utils.MD5(url);
            return md5 + "_" + type.name().toLowerCase();
        }

    }

    /**
     * Covers only the three built-in sizes, both on disk and in memory. Removed bitmaps are not
     * recycled, and a null fetcher means the default naming.
     */
    public static void removeCache(KeyFetcher keyFetcher, String url) {
        synchronized (bitmapMap) {
            final File imageDir = getImageDir();
            if (imageDir != null) {
                if (keyFetcher == null) {
                    keyFetcher = new KeyFetcher();
                }
                final String origKey = keyFetcher.getKey(url, LoadType.ORIG);
                final String maxKey = keyFetcher.getKey(url, LoadType.MAX);
                final String minKey = keyFetcher.getKey(url, LoadType.MIN);

                new File(imageDir, origKey).delete();
                new File(imageDir, maxKey).delete();
                new File(imageDir, minKey).delete();

                bitmapMap.remove(origKey);
                bitmapMap.remove(maxKey);
                bitmapMap.remove(minKey);
            }
        }
    }

    /**
     * Deletes the files but leaves the memory cache, so recently loaded bitmaps are still returned
     * until they are evicted or clear runs.
     */
    public static void clearCacheFile() {
        synchronized (bitmapMap) {
            File imageDir = getImageDir();
            if (imageDir != null) {
                File[] files = imageDir.listFiles();
                for (File file : files) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Keeps the decode options with the bitmap so the re-encode format can follow the source's
     * MIME type.
     */
    public static class DecodeResult {
        Bitmap bitmap;
        BitmapFactory.Options options;

        public DecodeResult(Bitmap bitmap, BitmapFactory.Options options) {
            this.bitmap = bitmap;
            this.options = options;
        }

        public Bitmap.CompressFormat getCompressFormat() {
            try {
                // A null MIME type throws here and falls through to JPEG, so "image/png" gives PNG
                // while "image/webp" or null gives JPEG.
                if (options.outMimeType.toLowerCase().contains("png")) {
                    return Bitmap.CompressFormat.PNG;
                }
            } catch (Exception e) {
            }
            return Bitmap.CompressFormat.JPEG;
        }
    }
}
