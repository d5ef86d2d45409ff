/*
 * Uses the same lazy CacheSupport pattern as the dish group cache, here for dining tables keyed by
 * BH, with get and clear creating the instance on first use. load returns the first row whose BH
 * matches, or null when there is none.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;

import java.util.List;

public abstract class DishTableCache {

	private DishTableCache() {

	}

	private static CacheSupport<String, DishTable> cacheIns;

	private static CacheSupport<String, DishTable> getCache() {
		if (cacheIns == null) {
			cacheIns = new CacheSupport<String, DishTable>(ExApplication.get()) {
				@Override
				protected String keyByVal(DishTable v) {
					return v.getBh();
				}

				@Override
				protected DishTable load(String tableBh) {
					List<DishTable> list = DBInterface.readByWhere(
							DishTable.class, "BH=?", tableBh);
					if (list.size() > 0)
						return list.get(0);
					return null;
				}
			};
		}
		return cacheIns;
	}

	public static DishTable get(String tableBh) {
		return getCache().get(tableBh);
	}

	public static void clear() {
		getCache().clear();
	}
}
