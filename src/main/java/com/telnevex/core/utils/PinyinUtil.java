/*
 * Converts Chinese text to pinyin by looking up each CJK character in a fixed-record file that
 * init copies once from the app assets into internal storage. The String overloads borrow one
 * shared RandomAccessFile from PinyinFileReader, pass it to the raf overload, then close the
 * reader. Closing only schedules the real close two seconds later, so back-to-back calls reuse one
 * open file.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.telnevex.core.app.ApplicationUtils;
import com.qualenix.logger.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class PinyinUtil {

    /**
     * Built when the class loads, so ApplicationUtils must already hold a context by then.
     */
    static File file = new File(ApplicationUtils.getContext().getFilesDir().getAbsolutePath() + "/pinyin");

    /**
     * Copies into a .tmp file and then renames it, so a half-written copy never appears under the
     * final name. On any failure the file stays absent and the next call tries again.
     */
    public synchronized static void init() {
        if (!file.exists()) {
            Context context = ApplicationUtils.getContext();
            InputStream is = null;
            try {
                is = context.getResources().getAssets().open("pinyin");
                File tmp = new File(file.getAbsolutePath() + ".tmp");
                FileUtils.copyInputStreamToFile(is, tmp);
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            } catch (Resources.NotFoundException e) {
                Toast.makeText(context, "pinyin raw not found", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e("PinyinUtil", "init failure", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }


    /**
     * Each call opens a new handle that the caller owns and must close; a file still missing after
     * init surfaces as an unchecked exception.
     */
    public static RandomAccessFile getRandomAccessFile() {
        try {
            init();
            return new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toPinyin(RandomAccessFile raf, String zh) {
        return toPinyin(raf, zh, false, false);
    }

    /**
     * ASCII letters are lowercased, CJK characters become their reading surrounded by spaces, and
     * other chars pass through. onlyZh drops all but CJK readings, and onlyInitial keeps only each
     * reading's first letter. With reading R for a character X, "aX" gives "a R".
     */
    public static String toPinyin(RandomAccessFile raf, String zh, boolean onlyZh, boolean onlyInitial) {
        init();
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < zh.length(); i++) {
            char ch = zh.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                if (!onlyZh) {
                    // Adding 32 lowercases ASCII, e.g. 'A' (65) becomes 'a' (97).
                    sb.append((char) (ch + 32));
                }
            } else if (ch >= 'a' && ch <= 'z') {
                if (!onlyZh) {
                    sb.append(ch);
                }
            } else if (ch == 0x3007) {
                sb.append("ling");
                sb.append(' ');
            } else if (ch >= 0x4e00 && ch <= 0x9fa5) {
                // each CJK character has a fixed 6-byte record in the pinyin file
                long sp = (ch - 19968) * 6;
                // U+4E00 reads bytes 0 to 5, U+4E01 bytes 6 to 11, and the last, U+9FA5, starts at
                // 125406.
                try {
                    byte[] buf = new byte[6];
                    // Seek and read on the shared handle must not interleave with another
                    // thread's, so both run under its lock.
                    synchronized (raf) {
                        raf.seek(sp);
                        raf.read(buf);
                    }
                    // A record that is blank after trimming means no reading, and the character is
                    // kept as-is unless onlyZh.
                    String str = new String(buf).trim();
                    if (str.length() > 0) {
                        if (onlyInitial) {
                            sb.append(str.charAt(0));
                        } else {
                            // Adds a separator only if the output doesn't already end in a space,
                            // so a reading never runs into a preceding letter.
                            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                                sb.append(' ');
                            }
                            sb.append(str);
                            sb.append(' ');
                        }
                    } else if (!onlyZh) {
                        sb.append(ch);
                    }
                } catch (Exception e) {
                    if (!onlyZh) {
                        sb.append(ch);
                    }
                }
            } else {
                if (!onlyZh) {
                    sb.append(ch);
                }
            }
        }
        return sb.toString().trim();
    }

    public static String toPinyinInitial(String zh) {
        return toPinyin(zh, true, true);
    }

    public static String toPinyin(String zh) {
        return toPinyin(zh, false);
    }

    public static String toPinyin(String zh, boolean onlyZh) {
        return toPinyin(zh, onlyZh, false);
    }

    /**
     * An IOException opening the file yields an empty string.
     */
    public static String toPinyin(String zh, boolean onlyZh, boolean onlyInitial) {
        init();
        PinyinFileReader reader = null;
        try {
            reader = PinyinFileReader.get();
            return toPinyin(reader.raf, zh, onlyZh, onlyInitial);
        } catch (IOException e) {
            return "";
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Only the search is lowercased. The second check ignores the spaces between readings, so
     * "zhongg" matches "zhong guo".
     */
    public static boolean contains(String pinyin, String search) {
        if (TextUtils.isEmpty(pinyin)) {
            return false;
        } else if (TextUtils.isEmpty(search)) {
            return false;
        } else {
            String searchLc = search.toLowerCase();
            if (pinyin.contains(searchLc)) {
                return true;
            } else if (pinyin.replace(" ", "").contains(searchLc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One shared instance is guarded by mLocker. close marks it and posts closeDelayed for 2000
     * ms, and a later get clears the mark, so the file is closed only if no get came in between.
     */
    static class PinyinFileReader implements Closeable {

        private static PinyinFileReader reader;
        private static final Object mLocker = new Object();
        private RandomAccessFile raf;

        public PinyinFileReader(RandomAccessFile raf) {
            this.raf = raf;
        }

        private boolean readyClose = false;

        @Override
        public void close() throws IOException {
            readyClose = true;
            ApplicationUtils.removeCallback(closeDelayed);
            ApplicationUtils.postDelayed(closeDelayed, 2000);
        }

        private final Runnable closeDelayed = () -> {
            final RandomAccessFile raf;
            synchronized (mLocker) {
                if (!readyClose || PinyinFileReader.this.raf == null) {
                    return;
                }
                // Checked and cleared under the lock so get() sees null and opens a fresh file.
                // The actual close happens outside the lock.
                raf = PinyinFileReader.this.raf;
                PinyinFileReader.this.raf = null;
            }
            IOUtils.closeQuietly(raf);
        };

        public static PinyinFileReader get() throws IOException {
            synchronized (mLocker) {
                if (reader == null || reader.raf == null) {
                    reader = new PinyinFileReader(new RandomAccessFile(file, "r"));
                }
                reader.readyClose = false;//重新赋值
                // Cancels a close posted by an earlier close call so the handle stays open while
                // in use.
                ApplicationUtils.removeCallback(reader.closeDelayed);
            }
            return reader;
        }

    }

}
