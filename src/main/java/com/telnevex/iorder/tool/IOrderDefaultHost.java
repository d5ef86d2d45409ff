/*
 * Reads a host:port default from the manifest meta-data and applies it once on the login screen.
 * The host and port are cut at the last colon. checkIn does nothing if there is no default or an
 * address was set before. Otherwise it saves the host and port, and on a non-null result it
 * refreshes the app config and tells the login screen.
 */
package com.telnevex.iorder.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.LoginActivity;
import com.telnevex.iorder.utils.ServerAddressUtils;

public class IOrderDefaultHost {
    /**
     * The meta-data key that holds the host:port string.
     */
    private static final String KEY = "IORDER_DEFAULT_HOST";

    /**
     * Reads the manifest meta-data "IORDER_DEFAULT_HOST" as host:port. It returns "" if the
     * package is not found or the manifest has no meta-data.
     */
    private static String defaultHostPort(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (appInfo.metaData == null) {
                return "";
            }
            // A meta-data bundle without this key makes getString return null rather than "".
            return appInfo.metaData.getString(KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String defaultHost(Context context) {
        String defaultHostPort = defaultHostPort(context);
        if (StringUtil.isEmpty(defaultHostPort))
            return null;

        // Takes everything before the last colon, so "srv:8080" gives "srv".
        return defaultHostPort.substring(0, defaultHostPort.lastIndexOf(":"));
    }

    public static int defaultPort(Context context) {
        String defaultHostPort = defaultHostPort(context);
        if (StringUtil.isEmpty(defaultHostPort))
            return 0;

        // Parses everything after the last colon, so "srv:8080" gives 8080.
        return Integer.parseInt(defaultHostPort.substring(defaultHostPort.lastIndexOf(":")+1));
    }

    public static void checkIn(final LoginActivity loginActivity) {
        final String host = defaultHost(loginActivity);
        if (StringUtil.isEmpty(host))
            return;

        //已设置过
        if (ServerAddressUtils.isSetAddressBefore(loginActivity))
            return;

        // The port is read only after both early exits have passed.
        final int port = defaultPort(loginActivity);

        //设置默认服务器地址
        ServerAddressUtils.setHostPort(loginActivity, (result) -> {
            if (result != null) {
                LoginActivity.configAppHelper();

                ConfigShopManager.onConfigChanged(result);

                //标识已设置
                ServerAddressUtils.setSettingServerAddress(host);

                //通知登录界面
                loginActivity.onSettingServerAddress(true);
            }
        }, host, String.valueOf(port));
    }
}
