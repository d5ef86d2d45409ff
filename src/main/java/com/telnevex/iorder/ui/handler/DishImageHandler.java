/*
 * Loads dish images from a local image directory into Bitmaps by dish key, with an in-memory LRU
 * cache and a background thread pool. While the name map is empty, init scans the "min" subfolder
 * and maps each dish key, the text before the first underscore, to its file name, plus a "default"
 * entry. The same file name is then looked up either in the image directory ("max") or in its
 * "min" subfolder. read answers from the cache on the caller's thread when it can; otherwise it
 * decodes on a pool thread, downsampled toward the screen's longer side, caches the result and
 * posts the callback through uiHandler. remove and clear drop cache entries, map entries and
 * files.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.DishImageSynUtils;
import com.qualenix.logger.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DishImageHandler {

    /**
     * Maps a dish key to a file name. Pool threads and callers share it, and writes synchronize on
     * the map.
     */
    static final HashMap<String, String> files = new HashMap<String, String>();
    /**
     * Created by the first read and bound to that thread's Looper; callbacks for images decoded on
     * the pool are posted here.
     */
    static Handler uiHandler;
    /**
     * The larger screen side in pixels, e.g. 1920 on a 1080x1920 screen; it is used as both the
     * requested width and height when decoding.
     */
    static final int load_max_image_side;

    static {
        // The heap limit in KB, because sizeOf below also counts in KB. A 192 MB heap gives 196608
        // KB, so the cache holds 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 使用最大可用内存值的1/6作为缓存的大小。
        int cacheSize = maxMemory / 6;

        DisplayMetrics dm = ExApplication.get().getResources().getDisplayMetrics();
        load_max_image_side = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        bitmapMap = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // 重写此方法来衡量每张图片的大小，默认返回图片数量。
                return getBitmapSize(bitmap) / 1024;
            }

            public int getBitmapSize(Bitmap bitmap) {
                // Row bytes times height is the pixel buffer size; an ARGB_8888 image of 1000x800
                // takes 4000 * 800 = 3,200,000 bytes, or 3125 KB.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {

                // Removal only logs here; nothing else happens to the evicted bitmap.
                Log.v("tag", "hard cache is full , push to soft cache");

            }
        };
    }

    /**
     * Keys are the plain dish key for "min" images and the dish key plus "_max" for "max" images;
     * the field is assigned in the static block above.
     */
    static final LruCache<String, Bitmap> bitmapMap;

    public static void init() {
        // Any entry in the map, including one added by addFileName, skips the scan; clear empties
        // the map so the next call rescans.
        if (files.size() <= 0) {
            ExApplication context = ExApplication.get();
            File dir = getDishMinImageDir(context);
            if (dir == null) return;
            String[] listFileName = dir.list();

            for (String fileName : listFileName) {
                // For example, "A012_3.jpg" maps under "A012". Names without both an underscore
                // and a dot are skipped, except one named exactly "default".
                if (fileName.contains("_") && fileName.contains(".")) {
                    String dishBH = fileName.substring(0, fileName.indexOf("_"));
                    synchronized (files) {
                        files.put(dishBH, fileName);
                    }
                } else if ("default".equals(fileName)) {
                    synchronized (files) {
                        files.put(fileName, fileName);
                    }
                }
            }
        }
    }

    public static void clear() {
        synchronized (files) {
            files.clear();
        }

        synchronized (bitmapMap) {
            bitmapMap.evictAll();
        }
    }

    private static File getDishMinImageDir(Context context) {
        File dir = getDishImageDir(context);
        if (dir == null) return null;
        dir = new File(dir, "min");
        if (!dir.exists()) return null;
        return dir;
    }

    private static File getDishImageDir(final Context context) {
        File dir = null;
        try {
            dir = DishImageSynUtils.getDishImageDir(context);
        } catch (Exception ex) {
        }
        return dir;
    }

    public static void read(String bh, UtilCallback<Bitmap> callback) {
        read(bh, "min", callback);
    }

    public static boolean has(String bh) {
        String type = "max";
        String key = getKey(bh, type);
        // Only the "max" size is checked, first in the cache and then on disk.
        if (bitmapMap.get(key) != null) {
            return true;
        }

        String file = files.get(bh);
        if (file != null) {
            File dir = getImageFile(file, type);
            return dir.exists();
        }
        return false;
    }

    public static File getFile(String bh, String type) {
        String file = files.get(bh);
        if (file != null) {
            File dir = getImageFile(file, type);
            if (dir.exists()) {
                return dir;
            }
        }

        // Null when the key has no mapping or the file does not exist.
        return null;
    }

    public static void remove(String dishBH) {
        // Both sizes are removed before the map entry, because remove(dishBH, type) needs the map
        // to find the file name to delete.
        remove(dishBH, "min");
        remove(dishBH, "max");
        synchronized (files) {
            files.remove(dishBH);
        }
    }

    public static void remove(final String dishBH, final String type) {
        // The map is filled first so that the file lookup below can find the file.
        init();

        String key = getKey(dishBH, type);
        synchronized (bitmapMap) {
            bitmapMap.remove(key);
        }

        String file = files.get(dishBH);
        if (file != null) {
            File dir = getImageFile(file, type);
            try {
                dir.delete();
            } catch (Exception ex) {
            }
        }
    }

    public static void read(final String dishBH, final String type, final UtilCallback<Bitmap> callback) {
        init();
        if (uiHandler == null) uiHandler = new Handler();

        final String key = getKey(dishBH, type);

        // A cache hit calls the callback synchronously on the caller's thread, before read
        // returns; a miss calls back later through uiHandler.
        synchronized (bitmapMap) {
            Bitmap bitmap = bitmapMap.get(key);
            if (bitmap != null) {
                callback.callback(bitmap);
                return;
            }
        }

        cachedThreadPool.execute(new Runnable() {
            // Kept as a field so the posted Runnable below can read the decoded result.
            Bitmap bitmap = null;

            @Override
            public void run() {
                // The files lock is held for the whole lookup and decode, so pool threads decode
                // one image at a time.
                synchronized (files) {
                    String file = files.get(dishBH);

                    File loadFile = null;
                    if (file != null) {
                        File dir = getImageFile(file, type);
                        if (dir.exists()) {
                            loadFile = dir;
                        }
                    }

                    // Fall back to the default image when the dish has none
                    if (loadFile == null) {
                        file = files.get("default");
                        if (file != null) {
                            loadFile = getImageFile(file, type);
                        }
                    }

                    if (loadFile != null && loadFile.exists()) {
                        Log.d("DishImage", "dishNO:" + dishBH + ", file:" + loadFile.getAbsolutePath());

                        bitmap = decodeSampledBitmapFromResource(loadFile.getAbsolutePath(), load_max_image_side, load_max_image_side);
                        // A file that fails to decode is deleted and the callback receives null.
                        if (bitmap == null) {
                            loadFile.delete();
                        } else {
                            synchronized (bitmapMap) {
                                bitmapMap.put(key, bitmap);
                            }
                        }
                    }
                    // The callback is posted even when nothing loaded, in which case it receives
                    // null.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(bitmap);
                        }
                    });
                }
            }
        });
    }

    public static File getImageFile(String file, String type) {
        File dir;
        // Any type other than "max" reads from the "min" subfolder.
        if ("max".equals(type)) {
            dir = getDishImageDir(ExApplication.get());
        } else {
            dir = getDishMinImageDir(ExApplication.get());
        }
        dir = new File(dir, file);
        return dir;
    }

    private static String getKey(String dishBH, String type) {
        String key = dishBH;
        if ("max".equals(type)) {
            key += "_max";
        }
        return key;
    }

    /**
     * Returns the absolute path of the dish's file in the main image directory, or null if there
     * is no mapping or no file.
     */
    public static String readOrigImageFile(String dishBH) {
        synchronized (files) {
            String file = files.get(dishBH);
            if (file != null) {
                File dir = getDishImageDir(ExApplication.get());
                dir = new File(dir, file);
                if (dir.exists()) {
                    return dir.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * The longer source side divided by the matching requested side, rounded down. A 4000x3000
     * image with a 1920 limit gives 4000 / 1920 = 2 and decodes at 2000x1500; an image of 1000x800
     * stays at 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int maxSideO, maxSideN;
            if (width >= height) {
                maxSideO = width;
                maxSideN = reqWidth;
            } else {
                maxSideO = height;
                maxSideN = reqHeight;
            }

            if (maxSideO > maxSideN) {
                inSampleSize = maxSideO / maxSideN;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(String file, int reqWidth,
            int reqHeight) {

        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(file, options);
        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * Once the map is non-empty, init no longer rescans the folder.
     */
    public static void addFileName(String key, String fileName) {
        synchronized (files) {
            files.put(key, fileName);
        }
    }

    /**
     * The pool keeps 10 core threads, can grow to 2000, and ends idle extra threads after 500
     * seconds. SynchronousQueue holds no tasks, so each execute goes to an idle thread or starts a
     * new one; once 2000 threads are busy, DiscardPolicy drops the task and its callback never
     * runs.
     */
    static private ExecutorService cachedThreadPool = new ThreadPoolExecutor(
            10,
            2000,
            500L,
            TimeUnit.SECONDS,
            new SynchronousQueue(),
            new LoadImageThreadFactory(),
            new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Names threads "pool-N-thread-M", where N counts factories and M counts threads per factory,
     * and makes them non-daemon and of minimum priority.
     */
    static class LoadImageThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        LoadImageThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            if (t.isDaemon())
                t.setDaemon(false);
            // Decode threads get lower priority than normal-priority threads such as the UI
            // thread.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
}
