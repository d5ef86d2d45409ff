/*
 * Wraps javax.crypto Cipher for DES and AES in CBC mode with PKCS5 padding, turning UTF-8 strings
 * into Base64 text and back. Encryption runs through encrypt, encryptBytes and doFinal; decryption
 * runs through decrypt(String), which Base64-decodes, then decrypt(byte[]) and doFinal. The short
 * DES helpers use a built-in key, and a null IV falls back to DEFAULT_IV. Checked crypto and
 * encoding exceptions come back wrapped in RuntimeException.
 */
package com.telnevex.iorder.utils;

import com.telnevex.core.utils.Base64;
import com.leon.lfilepickerlibrary.utils.StringUtils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtils {

    private final static String DEFAULT_KEY = "changeme";

    /**
     * Eight bytes, matching the DES block size that a CBC IV must have.
     */
    public static final byte[] DEFAULT_IV = {1, 2, 3, 4, 5, 6, 7, 8};

    public static final String DEFAULT_CHARSET = "UTF-8";

    public static final String DES_ALGORITHM = "DES";
    public static final String DES_PCKS_5_PADDING = "DES/CBC/PKCS5Padding";//默认

    public static final String AES_ALGORITHM = "AES";
    public static final String AES_PCKS_5_PADDING = "AES/CBC/PKCS5Padding";//默认


    public static String encryptDES(String encryptString) {
        return encrypt(encryptString, DEFAULT_KEY, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    public static String decryptDES(String decryptString) {
        return decrypt(decryptString, DEFAULT_KEY, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    public static byte[] encryptDESBytes(String encryptString) {
        return encryptBytes(encryptString, DEFAULT_KEY, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    public static String decryptDESBytes(byte[] contentBytes) {
        return decrypt(contentBytes, DEFAULT_KEY, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    public static String encryptDES(String encryptString, String encryptKey) {
        return encrypt(encryptString, encryptKey, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    public static String decryptDES(String decryptString, String decryptKey) {
        return decrypt(decryptString, decryptKey, null, DES_PCKS_5_PADDING, DES_ALGORITHM);
    }

    /**
     * AES keys must be 16, 24 or 32 bytes and the IV 16 bytes after UTF-8 encoding; otherwise
     * cipher.init throws, and the call fails with a RuntimeException.
     */
    public static String encryptAES(String encryptString, String encryptKey, String ivString) {
        return encrypt(encryptString, encryptKey, ivString, AES_PCKS_5_PADDING, AES_ALGORITHM);
    }

    public static String decryptAES(String decryptString, String decryptKey, String ivString) {
        return decrypt(decryptString, decryptKey, ivString, AES_PCKS_5_PADDING, AES_ALGORITHM);
    }

    /**
     * Takes raw ciphertext, key and IV bytes and does no Base64 decoding itself; a null IV falls
     * back to the default in doFinal.
     */
    public static String decryptAESWithBase64(byte[] contentBytes, byte[] keyBytes, byte[] ivBytes) {
        try {
            byte[] decryptedData = doFinal(
                    Cipher.DECRYPT_MODE, contentBytes, keyBytes,
                    ivBytes, AES_PCKS_5_PADDING, AES_ALGORITHM);
            return new String(decryptedData, DEFAULT_CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String contentString, String keyString, String ivString, String padding, String algorithm) {
        byte[] encryptedData = encryptBytes(contentString, keyString, ivString, padding, algorithm);
        if (encryptedData == null)
            return null;
        // Example for DES: "hello" is 5 UTF-8 bytes, padded to one 8-byte block, and 8 bytes
        // become 12 Base64 characters. An 8-byte input gains a whole padding block and gives 16
        // bytes, or 24 characters.
        return Base64.encode(encryptedData);
    }

    public static byte[] encryptBytes(String contentString, String keyString, String ivString, String padding, String algorithm) {
        // Null content or a null key gives null here and in encrypt, rather than an exception.
        if (contentString == null || keyString == null)
            return null;
        try {
            byte[] contentBytes = contentString.getBytes(DEFAULT_CHARSET);
            byte[] keyBytes = keyString.getBytes(DEFAULT_CHARSET);
            byte[] ivBytes = ivString == null ? DEFAULT_IV : ivString.getBytes(DEFAULT_CHARSET);
            return doFinal(Cipher.ENCRYPT_MODE, contentBytes, keyBytes, ivBytes, padding, algorithm);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String contentString, String keyString, String ivString,
                                 String padding, String algorithm) {
        // Null or empty text or key returns null, while the byte overload below throws
        // IllegalStateException for empty content, so the kind of failure depends on the entry
        // point.
        if (StringUtils.isEmpty(contentString) || StringUtils.isEmpty(keyString))
            return null;
        byte[] contentBytes = Base64.decode(contentString);
        return decrypt(contentBytes, keyString, ivString, padding, algorithm);
    }

    public static String decrypt(byte[] contentBytes, String keyString, String ivString,
                                 String padding, String algorithm) {
        if (contentBytes == null || contentBytes.length == 0)
            throw new IllegalStateException("decrypt content is error");
        try {
            byte[] keyBytes = keyString.getBytes(DEFAULT_CHARSET);
            byte[] ivBytes = ivString == null ? DEFAULT_IV : ivString.getBytes(DEFAULT_CHARSET);
            byte[] decryptedData = doFinal(Cipher.DECRYPT_MODE, contentBytes, keyBytes,
                    ivBytes, padding, algorithm);
            return new String(decryptedData, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] doFinal(int encryptMode, byte[] contentBytes, byte[] keyBytes, byte[] ivBytes,
                                  String padding, String algorithm) {
        if (contentBytes == null || keyBytes == null)
            return null;
        // The public callers already substitute DEFAULT_IV, but decryptAESWithBase64 passes its
        // bytes straight through, so the fallback is repeated here.
        byte[] bs = ivBytes == null ? DEFAULT_IV : ivBytes;
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
            // The padding argument holds the whole transformation, for example
            // DES/CBC/PKCS5Padding, while algorithm only names the key type for SecretKeySpec.
            Cipher cipher = Cipher.getInstance(padding);
            IvParameterSpec iv = new IvParameterSpec(bs);
            cipher.init(encryptMode, key, iv);
            return cipher.doFinal(contentBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
