package com.telnevex.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Methods that write make the parent folders first.
 */
public class FileUtils {

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Copies src over dest (made or replaced).
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (!src.isFile()) {
            throw new FileNotFoundException("source '" + src + "' is not a file");
        }
        InputStream in = new FileInputStream(src);
        try {
            copyInputStreamToFile(in, dest);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the stream's remaining bytes to the file and closes the stream.
     */
    public static void copyInputStreamToFile(InputStream in, File dest) throws IOException {
        try {
            OutputStream out = openOutputStream(dest, false);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Deletes a file, or a folder with all it holds. A missing file is an error
     * (FileNotFoundException), as is a file that cannot be deleted.
     */
    public static void forceDelete(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("file does not exist: " + file);
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    forceDelete(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("unable to delete " + file);
        }
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int) file.length());
            IOUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static String readFileToString(File file, String charset) throws IOException {
        return new String(readFileToByteArray(file), charset);
    }

    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        OutputStream out = openOutputStream(file, false);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the text in the charset, after what the file holds when append is true.
     */
    public static void writeStringToFile(File file, String text, String charset, boolean append) throws IOException {
        OutputStream out = openOutputStream(file, append);
        try {
            if (text != null) {
                out.write(text.getBytes(charset));
            }
        } finally {
            out.close();
        }
    }

    private static OutputStream openOutputStream(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("directory '" + parent + "' could not be created");
        }
        return new FileOutputStream(file, append);
    }
}
