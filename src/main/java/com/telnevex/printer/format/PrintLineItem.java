/*
 * A piece of line text with its actions. The actions are kept both as the given list, used by
 * toString and copy, and as a set built once in the constructor for contains checks.
 */
package com.telnevex.printer.format;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrintLineItem {

    public List<PrintAction> list;
    public String text;
    private Set<PrintAction> set;

    public PrintLineItem(PrintAction action,String text){
        this(new ArrayList<PrintAction>(){{add(action);}},text);
    }

    /**
     * The set is filled only here, so actions added to list later are not seen by contains.
     */
    public PrintLineItem(List<PrintAction> list,String text){
        this.list = list;
        this.text = text;
        set = new HashSet<PrintAction>();
        for(PrintAction action : list)
            set.add(action);
    }

    public PrintLineItem copy(){
        // The copy shares the same list object and rebuilds its own set from it.
        return new PrintLineItem(list,text);
    }

    /**
     * True only when every requested action is present; an empty or null request gives false.
     */
    public boolean contains(PrintAction... actions){
        if(actions == null || actions.length == 0)
            return false;
        if(set == null)
            return false;
        for(PrintAction action : actions){
            if(!set.contains(action))   //任意一个不包含则返回false
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String actionString = "[";
        for(PrintAction action : list){
            actionString += action + ",";
        }
        actionString += "]";
        return actionString + text + "  ";
    }
}
