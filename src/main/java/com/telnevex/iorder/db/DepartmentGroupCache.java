/*
 * Static, non-instantiable cache of DepartmentGroup records keyed by their number, built lazily on
 * CacheSupport with the application context. get resolves misses through load, which queries the
 * table by number. clear drops the cached entries.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;

import java.util.List;

public abstract class DepartmentGroupCache {
    private DepartmentGroupCache() {
    }

    private static CacheSupport<String, DepartmentGroup> cacheIns;

    private static CacheSupport<String, DepartmentGroup> getCache() {
        // Created on the first call to get or clear; later calls reuse the same instance.
        if (cacheIns == null) {
            cacheIns = new CacheSupport<String, DepartmentGroup>(ExApplication.get()) {
                @Override
                protected String keyByVal(DepartmentGroup departmentGroup) {
                    return departmentGroup.getNumber();
                }

                @Override
                protected DepartmentGroup load(String departmentGroupNo) {
                    // Returns the first row whose number matches, or null when the read returns
                    // null or no rows.
                    List<DepartmentGroup> departmentGroups = DBInterface.readByWhere(DepartmentGroup.class, "number=?", departmentGroupNo);
                    if (departmentGroups != null) {
                        for (DepartmentGroup departmentGroup : departmentGroups) {
                            return departmentGroup;
                        }
                    }

                    return null;
                }
            };
        }

        return cacheIns;
    }

    public static DepartmentGroup get(String departmentGroupNo) {
        return getCache().get(departmentGroupNo);
    }

    public static void clear() {
        getCache().clear();
    }
}
