package com.dalranix.core.nfc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitsTest {

    @Test
    public void dishNumberFromATagBlock() {
        // A tag stores dish 300 as 0x012C low byte first; the order screen swaps the first two
        // bytes of the block before Bits.getShort reads them.
        byte[] block = {0x2C, 0x01, 0x00, 0x00};
        BlockData data = new BlockData(1, block);
        byte[] shortData = {data.getData()[1], data.getData()[0]};
        assertEquals("300", String.valueOf(Bits.getShort(shortData, 0)));
        // Numbers above 0x7FFF come out negative, as the screen's comment says.
        assertEquals(-2, Bits.getShort(new byte[]{(byte) 0xFF, (byte) 0xFE}, 0));
    }
}
