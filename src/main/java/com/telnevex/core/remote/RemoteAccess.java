package com.telnevex.core.remote;

import com.telnevex.cloud.CloudClient;
import com.telnevex.core.dto.UserToKnow;
import com.telnevex.core.dto.VersionUpdate;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the app maker's cloud service (CloudClient), each identified by the app key
 * (AppkeyUtils.Get). Nothing here throws: a failure comes back as a NetResult with its code,
 * 60006 when the service can't be reached, 60005 when it does not answer in time (both
 * NetResult.isNetworkError()), 60007 when its reply can't be read.
 */
public class RemoteAccess {
    public static final int ERR_TIMEOUT = 60005;
    public static final int ERR_CANNOT_CONNECT = 60006;
    public static final int ERR_BAD_REPLY = 60007;

    private static final Gson gson = new Gson();

    /**
     * The newest version the cloud offers for this app.
     */
    public static NetResult<VersionUpdate> getLastVersionInfo(String appkey) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", appkey);
        return call("getLastVersionInfo", params, VersionUpdate.class);
    }

    /**
     * The current notice for the app's users; id and showCount say which notice was last shown
     * and how often.
     */
    public static NetResult<UserToKnow> findUserToKnow(String appkey, int id, int showCount) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", appkey);
        params.put("id", String.valueOf(id));
        params.put("showCount", String.valueOf(showCount));
        return call("findUserToKnow", params, UserToKnow.class);
    }

    /**
     * Sends a crash report.
     */
    public static NetResult<Boolean> sendError(String appkey, String title, String content) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", appkey);
        params.put("title", title);
        params.put("content", content);
        return call("sendError", params, Boolean.class);
    }

    /**
     * Whether a redeem code was ever validated for this app key.
     */
    public static NetResult<Boolean> checkRedeemCodeExist(String appkey) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", appkey);
        return call("checkRedeemCodeExist", params, Boolean.class);
    }

    /**
     * Redeems a code for this app key.
     */
    public static NetResult<Boolean> validateRedeemCode(String appkey, String redeemCode) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", appkey);
        params.put("redeemCode", redeemCode);
        return call("validateRedeemCode", params, Boolean.class);
    }

    private static <T> NetResult<T> call(String action, Map<String, String> params, Type type) {
        String json;
        try {
            json = CloudClient.call(action, params);
        } catch (SocketTimeoutException e) {
            return new NetResult<>(e.getMessage(), ERR_TIMEOUT);
        } catch (IOException e) {
            return new NetResult<>(e.getMessage(), ERR_CANNOT_CONNECT);
        }
        try {
            T result = gson.fromJson(json, type);
            return new NetResult<>(result);
        } catch (JsonParseException e) {
            return new NetResult<>(e.getMessage(), ERR_BAD_REPLY);
        }
    }
}
