/*
 * CacheSupport with Integer keys whose load prefixes the key, so 5 becomes "val:5".
 */
package com.telnevex.core.app;

import com.telnevex.iorder.db.CacheSupport;

public class CacheTest extends CacheSupport<Integer,String> {

    public CacheTest(android.app.Application context) {
        super(context);
    }

    @Override
    protected String load(Integer key) {
        return "val:"+key;
    }
}
