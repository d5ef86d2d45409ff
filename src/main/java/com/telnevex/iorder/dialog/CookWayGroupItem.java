/*
 * Holds one row of the cook-way list: either a group header or one line of cook-way items. Which
 * constructor is used decides the kind, and isGroupItem tells them apart by whether a group was
 * given.
 */
package com.telnevex.iorder.dialog;

import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CookWayItem;

import java.util.List;

/**
 * 这是封装的一个类
 */
public class CookWayGroupItem {

    private List<CookWayItem> lineItems;
    private CookWayGroup group;

    public CookWayGroupItem(List<CookWayItem> lineItems) {
        this.lineItems = lineItems;
    }

    public CookWayGroupItem(CookWayGroup group) {
        this.group = group;
    }

    public boolean isGroupItem() {
        return group != null;
    }

    public List<CookWayItem> getLineItems() {
        return lineItems;
    }

    public CookWayGroup getGroup() {
        return group;
    }
}
