/*
 * One column placement in a printed row: the text, its span's start and end, and whether print
 * aligns it from start (LEFT) or ends it at end (RIGHT).
 */
package com.telnevex.printer.format;

public class PrintPatternItem {
    public int start;
    public int end;
    public PrintText text;

    public Align align = Align.LEFT;

    public PrintPatternItem(int start,int end, Align align,PrintText text){
        this.start = start;
        this.end = end;
        this.text = text;
        this.align = align;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public Align getAlign() {
        return align;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public PrintText getText() {
        return text;
    }

    public enum Align{
        LEFT,
        RIGHT
    }
}
