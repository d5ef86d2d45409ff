/*
 * One printed line built from PrintLineItems, each a piece of text with its own set of
 * PrintActions. getText joins the item texts in order. The has* queries report whether at least
 * one item carries a given action.
 */
package com.telnevex.printer.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintLine {
    List<PrintLineItem> items;

    public PrintLine(String text) {
        // A line made from plain text gets the single action LEFT.
        this(text, PrintAction.LEFT);
    }

    public PrintLine(String text, PrintAction... actions) {
        items = new ArrayList<PrintLineItem>();
        List<PrintAction> actionList = new ArrayList<>();
        Collections.addAll(actionList, actions);
        items.add(new PrintLineItem(actionList, text));
    }

    public PrintLine(List<PrintLineItem> items){
        // The given list is stored as is, not copied, so later changes to it show up in this line.
        this.items = items;
    }

    public List<PrintLineItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "{" +
                items +
                '}';
    }

    public String getText(){
        StringBuilder sb = new StringBuilder("");
        if(items != null) {
            for (PrintLineItem item : items) {
                sb.append(item.text);
            }
        }
        return sb.toString();
    }

    public boolean hasWidth(){
        return hasPrintAction(PrintAction.WIDTH);
    }

    /**
     * With several actions, one single item must carry all of them; a null items list gives false.
     */
    private boolean hasPrintAction(PrintAction... actions){
        if(items != null) {
            for (PrintLineItem item : items) {
                if (item.contains(actions)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasHeight() { return hasPrintAction(PrintAction.HEIGHT); }

    public boolean hasCenter() {
        return hasPrintAction(PrintAction.CENTER);
    }

    public boolean hasBold() {
        return hasPrintAction(PrintAction.BOLD);
    }
}
