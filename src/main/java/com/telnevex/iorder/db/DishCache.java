/*
 * Static, lazily created CacheSupport of dishes keyed by dish number, which is the _ID value
 * returned by getDishNO. A miss is resolved through Dish.findByBH, and clear drops the cached
 * entries.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.app.ExApplication;

public class DishCache {
    private DishCache() {

    }

    private static CacheSupport<String, Dish> cacheIns;

    private static CacheSupport<String, Dish> getCache() {
        if (cacheIns == null) {
            cacheIns = new CacheSupport<String, Dish>(ExApplication.get()) {
                @Override
                protected String keyByVal(Dish dish) {
                    return dish.getDishNO();
                }

                @Override
                protected Dish load(String dishNo) {
                    // Delegates the lookup to DishListDataHandler through Dish.findByBH.
                    return Dish.findByBH(dishNo);
                }
            };
        }

        return cacheIns;
    }

    public static Dish get(String dishNo) {
        return getCache().get(dishNo);
    }

    public static void clear() {
        getCache().clear();
    }
}
