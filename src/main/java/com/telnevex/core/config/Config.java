package com.telnevex.core.config;

import com.telnevex.core.app.ApplicationUtils;
import com.telnevex.core.utils.MobileInfoUtil;
import com.telnevex.iorder.BuildConfig;

/**
 * Build facts of the running app.
 */
public class Config {
    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;
    public static final String GIT_VERSION = BuildConfig.GIT_REVISION;
    /**
     * A development build: crashes are not reported.
     */
    public static final boolean DEV = "debug".equals(BuildConfig.BUILD_TYPE);
    /**
     * This device's id (ANDROID_ID), sent with every request to the restaurant's server.
     */
    public static String Device_ID = MobileInfoUtil.GetDeviceID(ApplicationUtils.getContext());
}
