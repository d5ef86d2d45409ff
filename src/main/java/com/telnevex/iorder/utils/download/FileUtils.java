package com.telnevex.iorder.utils.download;

import java.io.File;
import java.io.IOException;

/**
 * File copy for the downloader's callbacks, which can't throw: a failed copy is reported by the
 * result, not by an exception.
 */
public class FileUtils {

    /**
     * Copies src over dest; false when it failed (the partial dest is removed).
     */
    public static boolean copyFile(File src, File dest) {
        try {
            com.telnevex.core.utils.FileUtils.copyFile(src, dest);
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }
}
