/*
 * Stand-in for the client of the app maker's cloud service (app version check, user notices,
 * crash reports, redeem codes), which com.telnevex.core.remote.RemoteAccess talks to. That
 * service can't be had here, so this stand-in is a small in-process replacement for the parts the
 * app's jobs reach: each crash report (sendError) is kept in RECEIVED_ERRORS and acknowledged
 * with true; no redeem code was ever issued, so checkRedeemCodeExist answers false and
 * validateRedeemCode refuses with the service's message "the redeem code is error" (an
 * IOException, whose message RemoteAccess hands on as the result's errMsg). The version check and
 * user notices answer as an unreachable service does (java.net.ConnectException), so their
 * callers take their failure paths.
 */
package com.telnevex.cloud;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudClient {

    /**
     * The params (appkey, title, content) of each crash report received, oldest first.
     */
    public static final List<Map<String, String>> RECEIVED_ERRORS = new CopyOnWriteArrayList<>();

    /**
     * Calls action with params on the cloud service and returns the reply's data as JSON.
     */
    public static String call(String action, Map<String, String> params) throws IOException {
        switch (action) {
            case "sendError":
                RECEIVED_ERRORS.add(new HashMap<>(params));
                return "true";
            case "checkRedeemCodeExist":
                return "false";
            case "validateRedeemCode":
                throw new IOException("the redeem code is error: " + params.get("redeemCode"));
            default:
                throw new ConnectException("cloud service unreachable: " + action);
        }
    }
}
