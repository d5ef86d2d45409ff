/*
 * Holds a fixed byte sequence for one printer command and offers helpers to build such sequences.
 * toByte turns a binary string of up to eight digits into a byte, and wrap concatenates several
 * commands in argument order.
 */
package com.telnevex.printer.buidler;

public class Command{

    public static final byte ESC = 27;
    public static final byte FS = 28;
    public static final byte GS = 29;

    /**
     * Strings longer than 8 characters throw; for example, "11111111" parses to 255, and its low
     * byte, (byte) 255, is -1.
     */
    protected static byte toByte(String value){
        if(value.length() > 8)
            throw new RuntimeException();
        int p = Integer.parseInt(value,2);
        byte result[] = new byte[2];
        result[0] = (byte)(p >> 8);
        result[1] = (byte)(p);
        return result[1];
    }

    public static final Command BEEP = new Command(new byte[]{});

    private byte[] bytes;

    public Command(byte[] bytes){
        this.bytes = bytes;
    }

    public byte[] getBytes(){
        return bytes;
    }

    /**
     * Sums the lengths first so the result is allocated once; with no arguments it returns an
     * empty array.
     */
    public static byte[] wrap(Command... commands){
        int len = 0;
        for(Command c : commands)
            len += c.bytes.length;
        byte[] bytes = new byte[len];
        int p = 0;
        for(Command c : commands){
            for(byte b : c.bytes)
                bytes[p++]=b;
        }
        return bytes;
    }
}
