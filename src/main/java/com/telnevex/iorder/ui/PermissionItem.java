/*
 * Describes one permission request with builder-style setters that return the same item, so calls
 * can be chained. Each item carries a permission, a title, a reason text and a strategy that
 * defaults to INTO_SETTING. Every instance gets a random uuid, which keys its optional Runnable in
 * PermissionAppStrategy's static map instead of storing it in a field here.
 */
package com.telnevex.iorder.ui;

import java.util.UUID;

public class PermissionItem {
    private String permission;
    private String title;
    private String whyDesc;
    private PermissionAppStrategy appStrategy = PermissionAppStrategy.INTO_SETTING;
    private String uuid = UUID.randomUUID().toString();

    public String getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public String getWhyDesc() {
        return whyDesc;
    }

    public PermissionAppStrategy getAppStrategy() {
        return appStrategy;
    }

    public String getUuid() {
        return uuid;
    }

    public PermissionItem setPermission(String permission) {
        this.permission = permission;
        return this;
    }

    public PermissionItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionItem setWhyDesc(String whyDesc) {
        this.whyDesc = whyDesc;
        return this;
    }

    public PermissionItem setAppStrategy(PermissionAppStrategy appStrategy) {
        this.appStrategy = appStrategy;
        return this;
    }

    /**
     * Switches the strategy to CALLBACK and stores the runnable under this item's uuid. A later
     * setAppStrategy call changes the strategy but leaves the stored runnable in the map.
     */
    public PermissionItem setAppStrategyCall(Runnable appStrategyCall) {
        this.appStrategy = PermissionAppStrategy.CALLBACK;
        PermissionAppStrategy.setCallback(uuid, appStrategyCall);
        return this;
    }

    /**
     * 取得APP策略回调
     */
    public Runnable getAppStrategyCall(){
        // Returns null when no runnable has been stored for this uuid, or when it has since been
        // removed from the map.
        return PermissionAppStrategy.getCallback(uuid);
    }
}
