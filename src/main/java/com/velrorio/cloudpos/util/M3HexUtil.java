package com.velrorio.cloudpos.util;

/**
 * Hex conversion for the M3 card reader's packed track data; the same conversion as HexUtil.
 */
public class M3HexUtil {

    public static byte[] hexStringToByte(String hex) {
        return HexUtil.hexStringToByte(hex);
    }
}
