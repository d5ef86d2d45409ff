/*
 * Wraps one chunk of PrintBuilder output; isChCmd flags chunks under 10 bytes whose first byte
 * equals Command.FS (0x1C).
 */
package com.telnevex.printer.buidler;

class ByteArray {
    byte[] arrays;

    ByteArray(byte[] arrays) {
        this.arrays = arrays;
    }

    public boolean isChCmd() {
        return arrays != null && arrays.length < 10 && (arrays[0] == (byte) 0x1C );
    }
}
