package com.telnevex.core.dto;

/**
 * The newest version of the app that the maker's cloud offers (RemoteAccess.getLastVersionInfo).
 */
public class VersionUpdate {
    private int versionCode;
    /**
     * What is new, as HTML.
     */
    private String versionInfo;
    /**
     * The user may not skip this version.
     */
    private boolean requiredUpdate;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public boolean isRequiredUpdate() {
        return requiredUpdate;
    }
}
