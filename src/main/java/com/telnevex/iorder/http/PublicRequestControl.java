/*
 * Decides whether a request may go straight to its URL, and caches per host whether the configured
 * API server is reachable. A request returns true at once on an emulator, when internet access is
 * disabled, when the thread-local force flag is set, or when its host differs from the API
 * server's. On WiFi, the API server is fetched once and the outcome is cached until a network
 * change clears it. Off WiFi, the result is the negation of BaseHttpAccessImpl.isLANRequest.
 */
package com.telnevex.iorder.http;

import com.telnevex.core.remote.HttpURLConnectionUtil;
import com.telnevex.core.utils.DeviceUtils;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.qualenix.logger.LogF;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 端内网络请求控制
 */
public class PublicRequestControl {

    // 强制使用端内请求，这里是不需要做控制了，用于判断的链接
    private static final ThreadLocal<Boolean> mForceUseOriginRequestMark = new ThreadLocal<>();
    // 端内请求的主机是否可用的标记
    private static final Map<String, Boolean> mHostUseOriginRequestMark = new ConcurrentHashMap<>();
    // 网络变化监听是否已初始化
    private static boolean initListenerNetworkChanged = false;


    private static String getHostFromUrl(String url) {
        int domainEndIndex = url.indexOf("/", 9);
        if (domainEndIndex < 0) {
            domainEndIndex = url.length();
        }
        return url.substring(0, domainEndIndex);
    }

    /**
     * 判断端内请求是否可用
     * <p>
     * 调用时会缓存结果，直到下次网络环境变化时清除缓存
     *
     * @param url url
     * @return 端内请求是否可用
     */
    public static boolean canUseOriginRequest(String url) {
        if (DeviceUtils.isEmulator()) {
            LogF.d("http", "PublicRequestControl", "isEmulator");
            return true;
        }

        if (!ServerAddressUtils.enableInternetAccess()) {
            LogF.d("http", "PublicRequestControl", "disableInternetAccess");
            return true;
        }
        // 初始化网络变化监听
        initListenerNetworkChanged();
        if (NetworkUtils.isWiFiActive()) {
            // 某些端内请求，必须使用直连,不做控制
            if (mForceUseOriginRequestMark.get() != null && mForceUseOriginRequestMark.get()) {
                LogF.d("http", "PublicRequestControl", "forceUseOriginRequestMark");
                return true;
            }
            // 当前有WiFi连接，需要检测服务端可用性
            String host = getHostFromUrl(url);
            String serverUrl = ServerAddressUtils.getServerAPIURL();
            String serverHost = getHostFromUrl(serverUrl);
            if (!ObjectUtils.eq(host, serverHost)) {
                LogF.d("http",  "PublicRequestControl","请求的主机不是无线服务器 host:" + host + ",serverHost:" + serverHost);
                // 和服务器不同的端内请求
                return true;
            }
            Boolean canUseOrigin = mHostUseOriginRequestMark.get(host);
            if (canUseOrigin != null) {
                if (canUseOrigin) {
                    LogF.d("http",  "PublicRequestControl","主机可用，无需公网转发，host:" + host );
                }
                return canUseOrigin;
            }
            // The flag is raised for the probe and the previous value is restored in finally. Any
            // canUseOriginRequest call made on this thread while probing therefore returns true at
            // the force check instead of probing again.
            Boolean oldVal = mForceUseOriginRequestMark.get();
            try {
                mForceUseOriginRequestMark.set(true);
                // 检查端内服务器是否可以访问
                canUseOrigin = checkOriginHostReachable(serverUrl);
                // The result is cached under the request host, which equals the server host at
                // this point. A false result is cached too, so an unreachable server is not probed
                // again until the network changes.
                mHostUseOriginRequestMark.put(host, canUseOrigin);
                if (canUseOrigin) {
                    LogF.d("http",  "PublicRequestControl","checkOriginHostReachable 主机可用，无需公网转发，host:" + host );
                }

            } finally {
                mForceUseOriginRequestMark.set(oldVal);
            }

            return canUseOrigin;
        }
        if (DeviceUtils.isEmulator()) {
            return true;
        }
        // 非局域网请求不能使用端内请求
        return !BaseHttpAccessImpl.isLANRequest(url);
    }

    private static synchronized void initListenerNetworkChanged() {
        // 只初始化一次
        if (initListenerNetworkChanged) {
            return;
        }
        initListenerNetworkChanged = true;
        // The listener empties the cache on any network change, so the next WiFi call probes
        // again.
        NetworkUtils.addListener(info -> {
            LogF.d("http", "PublicRequestControl", "网络已变化，清除mHostUseOriginRequestMark");
            mHostUseOriginRequestMark.clear();
        });
    }

    /**
     * Despite the parameter name, this receives the full server API URL; any exception from
     * fetching it counts as unreachable.
     */
    private static boolean checkOriginHostReachable(String host) {
        Boolean oldVal = mForceUseOriginRequestMark.get();
        try {
            mForceUseOriginRequestMark.set(true);
            try {
                // 检测服务器连接
                HttpURLConnectionUtil.getContent(host);
                return true;
            } catch (Exception ignore) {
                return false;
            }
        } finally {
            mForceUseOriginRequestMark.set(oldVal);
        }
    }
}
