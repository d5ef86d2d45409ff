/*
 * Alignment commands; PrintBuilder.addText compares p.textAlign by reference with RIGHT and
 * CENTER, so any other instance leaves text unpadded.
 */
package com.telnevex.printer.buidler;

public class TextAlign extends Command{

    public static final TextAlign LEFT = new TextAlign(new byte[]{});

    public static final TextAlign CENTER = new TextAlign(new byte[]{});

    public static final TextAlign RIGHT = new TextAlign(new byte[]{});

    public TextAlign(byte[] bytes) {
        super(bytes);
    }
}
