package com.velrorio.cloudpos.util;

/**
 * Hex text and byte arrays, two hex digits per byte.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * "3132" gives {0x31, 0x32}; upper- and lower-case digits are both read. An odd last digit is
     * dropped.
     */
    public static byte[] hexStringToByte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Each byte as its two BCD/hex digits, upper case: {0x62, 0x3D} gives "623D".
     */
    public static String bcd2str(byte[] bcds) {
        char[] out = new char[bcds.length * 2];
        for (int i = 0; i < bcds.length; i++) {
            out[2 * i] = DIGITS[(bcds[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[bcds[i] & 0x0F];
        }
        return new String(out);
    }
}
