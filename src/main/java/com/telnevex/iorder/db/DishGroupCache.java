/*
 * Holds one lazily created CacheSupport of dish groups for the process, keyed by each group's BH.
 * get and clear both go through getCache(), so the instance exists before first use.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;

import java.util.List;

public abstract class DishGroupCache {
	
	private DishGroupCache() {
	}

	private static CacheSupport<String, DishGroup> cacheIns;

	private static CacheSupport<String, DishGroup> getCache() {
		if (cacheIns == null) {
			cacheIns = new CacheSupport<String, DishGroup>(ExApplication.get()) {
				@Override
				protected String keyByVal(DishGroup v) {
					return v.getBh();
				}

				@Override
				protected DishGroup load(String groupNo) {
					// Reads the rows whose BH equals the number and returns the first, or null
					// when none match.
					List<DishGroup> list = DBInterface.readByWhere(DishGroup.class,
							"BH=?", groupNo);
					if (list != null && list.size() > 0) {
						return list.get(0);
					}
					return null;
				}
			};
		}
		return cacheIns;
	}

	public static DishGroup get(String groupNo) {
		return getCache().get(groupNo);
	}

	public static void clear() {
		getCache().clear();
	}

}
