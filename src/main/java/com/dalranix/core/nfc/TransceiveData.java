/*
 * Result of one transceive: ok with the returned bytes, or the shared FAIL instance with no data.
 */
package com.dalranix.core.nfc;

public class TransceiveData {

    public static final TransceiveData FAIL = new TransceiveData(false);
    private boolean ok = false;
    private byte[] data;

    private TransceiveData(boolean ok) {
        this.ok = ok;
    }

    public TransceiveData(byte[] data) {
        this.data = data;
        ok = true;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isOk() {
        return ok;
    }

}
