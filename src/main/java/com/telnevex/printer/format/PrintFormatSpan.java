package com.telnevex.printer.format;

//格式
public class PrintFormatSpan {
    /**
     * PrintLineUtil uses start and end as one field's column range.
     */
    public int start;   //格式开始，占位
    public int end;     //格式结束 ，占位
    public int charStart;
    public int charEnd;
    public String text;
}
