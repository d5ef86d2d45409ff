/*
 * Stored record of a dish to add automatically for a table-group, with a lazily built, shared
 * cache keyed by dish number. all() reads every row on its first call and returns that same map
 * until clearCache() resets it. Rows that share a dish number overwrite one another, so the last
 * one read wins.
 */
package com.telnevex.iorder.v3model;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
@Table(ver = 4)
public class AutoAddDish extends NDtoNTO {

    /**
     * Null means not loaded yet, so the next all() call reloads from the database.
     */
    private static Map<String, AutoAddDish> mCacheMap = null;

    public static Map<String, AutoAddDish> all() {
        if (mCacheMap == null) {
            mCacheMap = new HashMap<String, AutoAddDish>();
            List<AutoAddDish> list = DBInterface.<AutoAddDish>readAll(AutoAddDish.class);

            for (AutoAddDish item : list) {
                mCacheMap.put(item.getDishNumber(), item);
            }

        }

        return mCacheMap;
    }

    public static void clearCache() {
        mCacheMap = null;
    }

    @Column(id = 10f, canull = true)
    private String tableGroupNumber;    // 厅区组编号
    @Column(id = 11f, canull = true)
    private String dishNumber;          // 菜品编号
    @Column(id = 12f, canull = true)
    private String qty;                 // 数量
    @Column(id = 13f, canull = true)
    private String byPeopleQtyFlag;     // 按人数点菜标志（1.按人数点菜；0.固定数量点菜）

    /**
     * Only "1" means the quantity follows the number of guests; null or any other value gives
     * false.
     */
    public boolean isByPeopleNumber() {
        return "1".equals(byPeopleQtyFlag);
    }

}
