/*
 * Looks up an AppIdProvider through InstanceFactory and uses its id as a prefix, joined with a
 * hyphen for names and a slash for paths. With no provider or an empty id, the name comes back
 * unchanged.
 */
package com.telnevex.core.app;

import android.text.TextUtils;

import com.qualenix.spring.core.InstanceFactory;

abstract public class AppIdTool {

    public static String appId() {
        AppIdProvider appIdProvider = InstanceFactory.get(AppIdProvider.class);
        if (appIdProvider != null) {
            return appIdProvider.get();
        }
        return null;
    }

    /**
     * Example: id "shop" and name "cache" give "shop-cache", while wrapPath gives "shop/cache".
     */
    public static String wrap(String name) {
        String appId = appId();
        if (TextUtils.isEmpty(appId)) {
            return name;
        }
        return appId + "-" + name;
    }

    public static String wrapPath(String name) {
        String appId = appId();
        if (TextUtils.isEmpty(appId)) {
            return name;
        }
        return appId + "/" + name;
    }

}
