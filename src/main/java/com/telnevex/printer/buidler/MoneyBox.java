/*
 * A Command subtype whose OPEN constant ends with toByte("11111111"), the byte -1.
 */
package com.telnevex.printer.buidler;

public class MoneyBox extends Command{

    public static final MoneyBox OPEN = new MoneyBox(new byte[]{ESC,0x70,0,0x3C,toByte("11111111")});

    public MoneyBox(byte[] bytes) {
        super(bytes);
    }
}
