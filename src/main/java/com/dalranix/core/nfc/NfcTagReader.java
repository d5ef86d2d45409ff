package com.dalranix.core.nfc;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads single blocks off an ISO 15693 (NfcV) tag with the READ SINGLE BLOCK command, sent to the
 * tag in the field (no address).
 */
public class NfcTagReader {

    /** Request flags: high data rate, no address. */
    private static final byte FLAGS = 0x02;
    private static final byte READ_SINGLE_BLOCK = 0x20;

    private final NfcTag mTag;

    /**
     * @throws IOException when the tag could not be opened (NfcTag.get gave null)
     */
    public NfcTagReader(NfcTag tag) throws IOException {
        if (tag == null) {
            throw new IOException("NFC tag not available");
        }
        mTag = tag;
    }

    public boolean isReady() {
        return mTag != null;
    }

    /**
     * The data bytes of block position, without the response flags byte; null when the tag sent
     * nothing back.
     *
     * @throws IOException when the transfer fails or the tag answers with an error
     */
    public byte[] readOneBlockBytes(int position) throws IOException {
        byte[] cmd = new byte[]{FLAGS, READ_SINGLE_BLOCK, (byte) position};
        TransceiveData reply = mTag.transceive(cmd);
        if (!reply.isOk()) {
            throw new IOException("read block " + position + " failed");
        }
        byte[] data = reply.getData();
        if (data == null || data.length == 0) {
            return null;
        }
        // Bit 0 of the flags byte marks an error; the next byte is then the error code.
        if ((data[0] & 0x01) != 0) {
            int code = data.length > 1 ? data[1] & 0xFF : -1;
            throw new IOException("read block " + position + " error " + code);
        }
        return Arrays.copyOfRange(data, 1, data.length);
    }
}
