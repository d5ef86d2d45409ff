package com.telnevex.core.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 upper-case hex digits (callers that need lower case, such as the relay sign,
 * lower it themselves).
 */
public class MD5Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The digest of the text's UTF-8 bytes.
     */
    public static String MD5(String text) {
        return MD5(text, "utf-8");
    }

    public static String MD5(String text, String charset) {
        try {
            return MD5(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String MD5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
