/*
 * Runs the logger end to end into a temporary folder. After init with a folder and a file prefix,
 * Log lines go to a daily file named by prefix plus date, and LogF lines of the http category go
 * to a separate prefix_http_ daily file. delete removes old files that carry this prefix and
 * leaves files with another prefix alone.
 */
package com.qualenix.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevex.core.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogFTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linesGoToDailyFilesAndOldFilesAreDeleted() throws Exception {
        File dir = tmp.newFolder("logs");
        // The date part of the file names uses the pattern yyyy-MM-dd.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date());
        File old = new File(dir, "iorder_log_2000-01-01.log");
        File other = new File(dir, "other_2000-01-01.log");
        FileUtils.writeByteArrayToFile(old, new byte[]{1});
        FileUtils.writeByteArrayToFile(other, new byte[]{1});

        LogServiceHelper.init(RuntimeEnvironment.getApplication(), dir.getPath(), "iorder_log_");
        // The two message parts end up in the file joined by a space, as the check for "operator
        // 1001" shows.
        Log.d("LoginActivity", "operator", "1001");
        LogF.d("http", "HttpAccess", "Request: <root/>");
        LogServiceHelper.flush();

        String main = FileUtils.readFileToString(new File(dir, "iorder_log_" + today + ".log"), "utf-8");
        assertTrue(main, main.contains("D/LoginActivity") && main.contains("operator 1001"));
        String http = FileUtils.readFileToString(new File(dir, "iorder_log_http_" + today + ".log"), "utf-8");
        assertTrue(http, http.contains("Request: <root/>"));

        // The file dated 2000-01-01 is past the limit of 60 and is removed, while today's file
        // stays.
        LogServiceHelper.delete(60);
        assertFalse(old.exists());
        assertTrue(new File(dir, "iorder_log_" + today + ".log").exists());
        // files of another prefix are not this log's
        assertTrue(other.exists());
    }
}
