package com.dalranix.core.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class NfcTagReaderTest {

    /** An NfcV tag in the field: block 1 holds dish 300 (0x012C, low byte first); block 2 is locked. */
    public static class FakeNfcV implements TagTechnology {
        boolean connected;

        public byte[] transceive(byte[] cmd) {
            // READ SINGLE BLOCK, high data rate, no address.
            assertEquals(0x02, cmd[0]);
            assertEquals(0x20, cmd[1]);
            if (cmd[2] == 1) {
                return new byte[]{0x00, 0x2C, 0x01, 0x00, 0x00};
            }
            return new byte[]{0x01, 0x12};
        }

        @Override
        public Tag getTag() {
            return null;
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void close() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        // hidden in the SDK, present in the platform jar
        public void reconnect() {
        }
    }

    @Test
    public void readsTheDishNumberFromATagBlock() throws Exception {
        FakeNfcV tech = new FakeNfcV();
        NfcTagReader reader = new NfcTagReader(new NfcTag(tech, FakeNfcV.class.getMethod("transceive", byte[].class)));
        assertTrue(reader.isReady());

        byte[] data = new BlockData(1, reader.readOneBlockBytes(1)).getData();
        assertTrue(Arrays.equals(new byte[]{0x2C, 0x01, 0x00, 0x00}, data));
        // As the order screen does: the first two bytes swapped, then read as a short.
        assertEquals("300", String.valueOf(Bits.getShort(new byte[]{data[1], data[0]}, 0)));

        try {
            reader.readOneBlockBytes(2);
            fail("a block the tag answers with an error must not read as data");
        } catch (IOException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void noTagNoReader() throws Exception {
        // NfcTag.get gives null for a tag it can't open.
        new NfcTagReader(null);
    }
}
