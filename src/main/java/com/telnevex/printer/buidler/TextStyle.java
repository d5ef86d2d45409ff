/*
 * Named text-style commands, each a separate Command instance with its own byte array.
 * PrintBuilder.addCommand appends a command's bytes to the job but skips a null command and a null
 * or empty array. Because each style is its own instance, reference checks tell styles apart even
 * when their bytes are equal.
 */
package com.telnevex.printer.buidler;

public class TextStyle extends Command{

    public static final TextStyle NORMAL = new TextStyle(new byte[]{});

    public static final TextStyle NORMAL_NO_1B = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_HEIGHT = new TextStyle(new byte[]{});

    public static final TextStyle BOLD = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_HEIGHT_BOLD = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_WIDTH = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_WIDTH_BOLD = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_WIDTH_HEIGHT = new TextStyle(new byte[]{});

    public static final TextStyle DOUBLE_WIDTH_HEIGHT_BOLD = new TextStyle(new byte[]{});

    public TextStyle(byte[] bytes) {
        super(bytes);
    }
}
