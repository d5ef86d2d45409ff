/*
 * A text fragment with start and end positions; its action list is created only when the first
 * action is added.
 */
package com.telnevex.printer.format;

import java.util.ArrayList;
import java.util.List;

public class PrintInLine {
    List<PrintAction> list;
    int start;
    int end;
    String text;

    public PrintInLine(int start,int end,String text){
        this.end = end;
        this.start = start;
        this.text = text;
    }

    public void addAction(PrintAction action){
        if(list == null){
            list = new ArrayList<PrintAction>();
        }
        list.add(action);
    }

    /**
     * Equality and the hash use only start and end, so fragments over the same range count as
     * equal whatever their text or actions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrintInLine inLine = (PrintInLine) o;

        if (end != inLine.end) return false;
        if (start != inLine.start) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        return result;
    }
}
