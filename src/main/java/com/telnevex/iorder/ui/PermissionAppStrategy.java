package com.telnevex.iorder.ui;

import java.util.HashMap;

/**
 * 权限请求标准操作策略
 */
public enum PermissionAppStrategy {
    NONE,  // 万事不做
    REQUEST, // 直接请求
    INTO_SETTING, // 直接跳入设置页
    CALLBACK, // 通过外部回调的方式
    REQUEST_FIRST_AND_SETTING,;

    /**
     * Shared by every PermissionItem, keyed by item uuid. AppPermissionActivity removes its items'
     * entries when it is closed.
     */
    private static final HashMap<String, Runnable> mStrategyCalls = new HashMap<>();

    /**
     * A second put with the same id replaces the earlier callback.
     */
    public static void setCallback(String permissionItemId, Runnable StrategyCall) {
        mStrategyCalls.put(permissionItemId, StrategyCall);
    }

    public static Runnable getCallback(String permissionItemId) {
        return mStrategyCalls.get(permissionItemId);
    }

    public static void removeCallback(String permissionItemId) {
        mStrategyCalls.remove(permissionItemId);
    }
}
