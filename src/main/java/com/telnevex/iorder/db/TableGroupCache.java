/*
 * Lazily builds one static cache of table groups keyed by BH. On a miss the cache loads the group
 * from the database through DBInterface. clear() empties the cache, so later lookups read the
 * database again.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;

import java.util.List;

public abstract class TableGroupCache {

  private TableGroupCache() {
  }

  private static CacheSupport<String, TableGroup> cacheIns;

  private static CacheSupport<String, TableGroup> getCache() {
    if (cacheIns == null) {
      cacheIns = new CacheSupport<String, TableGroup>(ExApplication.get()) {

        @Override
        protected String keyByVal(TableGroup item) {
          return item.getBh();
        }

        @Override
        protected TableGroup load(String groupBh) {
          // If several rows share the BH, the first row returned is cached. An empty result
          // returns null for that key.
          List<TableGroup> list = DBInterface
              .readByWhere(TableGroup.class, "BH=?", groupBh);
          if (list.size() > 0) {
            return list.get(0);
          }
          return null;
        }
      };
    }
    return cacheIns;
  }

  /**
   * The argument is a group BH, used as the cache key.
   */
  public static TableGroup get(String tableBh) {
    return getCache().get(tableBh);
  }

  public static void clear() {
    getCache().clear();
  }
}
