package com.dalranix.core.nfc;

/**
 * The bytes of one block read from a tag, with the block's position.
 */
public class BlockData {
    private final int position;
    private final byte[] data;

    public BlockData(int position, byte[] data) {
        this.position = position;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
