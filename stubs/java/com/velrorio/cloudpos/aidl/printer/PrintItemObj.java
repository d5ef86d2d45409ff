// Stand-in for the card-terminal printer service's print line (present only on the POS maker's
// devices; no registry serves it): one piece of text with its font size, boldness, alignment,
// underline and word wrap.
package com.velrorio.cloudpos.aidl.printer;

public class PrintItemObj {

    public enum ALIGN {
        LEFT, CENTER
    }

    private final String text;
    private final int fontSize;
    private final boolean bold;
    private final ALIGN align;
    private final boolean underline;
    private final boolean wordWrap;

    public PrintItemObj(String text) {
        this(text, 8, false);
    }

    public PrintItemObj(String text, int fontSize, boolean bold) {
        this(text, fontSize, bold, ALIGN.LEFT);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align) {
        this(text, fontSize, bold, align, false, true);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align, boolean underline, boolean wordWrap) {
        this.text = text;
        this.fontSize = fontSize;
        this.bold = bold;
        this.align = align;
        this.underline = underline;
        this.wordWrap = wordWrap;
    }

    public String getText() {
        return text;
    }
}
