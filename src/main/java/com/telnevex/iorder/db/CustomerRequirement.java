/*
 * Persisted customer-requirement row that also acts as a CharSequence over its MC text and as a
 * DishTagItem, backed by a process-wide cache of all rows. init fills the static list from
 * DBInterface.readAll on first use. findByBH and findAll call init before they scan or copy the
 * list. clearAllCache empties the list, so the next lookup reads the table again. Every access to
 * the list happens inside a synchronized(mData) block.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@Table(ver = 4)
public class CustomerRequirement extends NDtoNTO implements CharSequence, DishTagItem {
    /**
     * Holds every row once loaded; an empty list means nothing has been loaded yet.
     */
    private static final List<CustomerRequirement> mData = new ArrayList<CustomerRequirement>();
    @Column(id = 10, canull = true) public String BH;
    @Column(id = 11, canull = true) public String MC;
    @Column(id = 12, canull = true) public String PY;
    @Column(id = 13, canull = true) public BigDecimal FJSF;
    @Column(id = 14, canull = true) public BigDecimal FJSFBL;

    @Override
    public String getBh() {
        return BH;
    }

    @Override
    public String getMc() {
        return MC;
    }

    @Override
    public String getPy() {
        return PY;
    }

    @Override
    public BigDecimal getFjsf() {
        return FJSF;
    }

    @Override
    public BigDecimal getFjsfbl() {
        return FJSFBL;
    }

    @Override
    public int length() {
        // length, charAt and subSequence all delegate to MC, so the row behaves as its name text.
        return MC.length();
    }

    @Override
    public char charAt(int index) {
        return MC.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return MC.subSequence(start, end);
    }

    @Override
    public String toString() {
        return MC;
    }

    @Override
    public String getZzlb() {
        return null;
    }

    public static synchronized void clearAllCache() {
        synchronized (mData) {
            mData.clear();
        }
    }

    public synchronized static void init() {
        synchronized (mData) {
            // The list is loaded only while it is empty, so a table that returns no rows is read
            // again on every later call.
            if (mData.size() == 0) {
                List<CustomerRequirement> reqs = DBInterface.readAll(CustomerRequirement.class);
                if (reqs != null) {
                    mData.addAll(reqs);
                }
            }
        }
    }

    public static CustomerRequirement findByBH(String bh) {
        init();

        synchronized (mData) {
            for (CustomerRequirement item : mData) {
                if (bh.equals(item.getBh())) {
                    return item;
                }
            }
        }
        return null;
    }

    public static List<CustomerRequirement> findAll() {
        init();
        synchronized (mData) {
            // Returns a copy, so callers can iterate over or change it without holding the lock or
            // altering the cache.
            return new ArrayList<CustomerRequirement>(mData);
        }
    }
}
