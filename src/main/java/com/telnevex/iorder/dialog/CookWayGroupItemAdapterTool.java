package com.telnevex.iorder.dialog;

import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CookWayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static builders for the three structures CookWayGroupItemAdapter needs from the same group list.
 * initSelectedList seeds the selection from items that are already checked, initItemGroupMapper
 * lets a tapped item find its group, and initCookWayItemWrapperList flattens groups into header
 * and item rows.
 */
public abstract class CookWayGroupItemAdapterTool {

    static HashMap<CookWayGroup, List<CookWayItem>> initSelectedList(List<CookWayGroup> cookWayGroups) {
        HashMap<CookWayGroup, List<CookWayItem>> map = new HashMap<>();

        for (CookWayGroup group : cookWayGroups) {
            List<CookWayItem> items = group.getItems();
            for (CookWayItem item : items) {
                // Only checked items are recorded, so a group with none is left out of the map;
                // the adapter treats a missing group as zero selected.
                if (!item.isChecked()) {
                    continue;
                }


                List<CookWayItem> pItems;
                pItems = map.get(group);
                if (pItems == null) {
                    pItems = new ArrayList<>();
                    map.put(group, pItems);
                }
                pItems.add(item);
            }
        }

        return map;
    }

    /**
     * item 所在的 group 的映射
     */
    static Map<CookWayItem, CookWayGroup> initItemGroupMapper(List<CookWayGroup> cookWayGroups) {
        Map<CookWayItem, CookWayGroup> mapper = new HashMap<>();

        for (CookWayGroup cookWayGroup : cookWayGroups) {
            List<CookWayItem> items = cookWayGroup.getItems();
            for (CookWayItem item : items) {
                // Keyed by the item's equals and hashCode; an item that is equal to one in an
                // earlier group is mapped to the later group.
                mapper.put(item, cookWayGroup);
            }
        }
        return mapper;
    }

    /**
     * 初始化 CookWayGroupItem 集合 （也包含 相应的 CookWayItem 集合）
     */
    static List<CookWayGroupItem> initCookWayItemWrapperList(List<CookWayGroup> cookWayGroups, int numColumns) {
        List<CookWayGroupItem> cookWayItems = new ArrayList<>();

        for (CookWayGroup cookWayGroup : cookWayGroups) {
            // The header row always comes first, even for a group with no items, and such a group
            // gets no item rows.
            cookWayItems.add(new CookWayGroupItem(cookWayGroup));
            List<CookWayItem> items = cookWayGroup.getItems();
            int size = items.size();
            if (size > 0) {
                List<CookWayItem> lineItems = new ArrayList<>();
                for (CookWayItem item : items) {
                    lineItems.add(item);
                    if (lineItems.size() == numColumns) {
                        cookWayItems.add(new CookWayGroupItem(lineItems));
                        lineItems = new ArrayList<>();
                    }
                }
                // The last partial row is padded with nulls up to numColumns; 5 items in 3 columns
                // give a header, [a, b, c] and [d, e, null].
                if (lineItems.size() > 0) {
                    while (lineItems.size() < numColumns) {
                        lineItems.add(null);
                    }
                    cookWayItems.add(new CookWayGroupItem(lineItems));
                }
            }
        }
        return cookWayItems;
    }
}
