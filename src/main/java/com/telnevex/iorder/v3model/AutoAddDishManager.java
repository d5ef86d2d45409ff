/*
 * Groups every stored auto-add dish by table-group number in a lazily created singleton whose
 * init() loads all rows once. get() returns a fresh copy of a group's list, so callers can change
 * it without touching the cache. clearCache() drops the instance so the next getInstance() reloads
 * from the database.
 */
package com.telnevex.iorder.v3model;

import com.telnevex.core.ndb.DBInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoAddDishManager {

    private static AutoAddDishManager mIns = null;
    private Map<String, List<AutoAddDish>> mCacheMap = null;

    public static AutoAddDishManager getInstance() {
        if (mIns == null) {
            mIns = new AutoAddDishManager();
            // init() fills the map before the instance is returned, so get() has a map to read.
            mIns.init();
        }

        return mIns;
    }

    private void init() {
        mCacheMap = new HashMap<String, List<AutoAddDish>>();
        List<AutoAddDish> list = DBInterface.readAll(AutoAddDish.class);

        for (AutoAddDish item : list) {
            String tableGroupNumber = item.getTableGroupNumber();
            // Rows with a null group number go under a null key, which get() never reaches because
            // it returns early on null.
            List<AutoAddDish> adds = mCacheMap.get(tableGroupNumber);

            if (adds == null) {
                adds = new ArrayList<AutoAddDish>();
                mCacheMap.put(tableGroupNumber, adds);
            }

            adds.add(item);
        }
    }

    public static void clearCache() {
        mIns = null;
    }

    /**
     * 获取厅区组的自动添加菜品
     */
    public List<AutoAddDish> get(String tgn) {
        List<AutoAddDish> list = new ArrayList<AutoAddDish>();

        if (tgn == null) return list;

        List<AutoAddDish> adds = mCacheMap.get(tgn);

        if (adds != null) list.addAll(adds);

        return list;
    }

}
