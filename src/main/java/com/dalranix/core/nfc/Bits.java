package com.dalranix.core.nfc;

/**
 * Reads numbers out of byte arrays, most significant byte first.
 */
public final class Bits {

    private Bits() {
    }

    /**
     * The two bytes at off as a signed short: {0x01, 0x02} gives 258.
     */
    public static short getShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }
}
