/*
 * Stand-in for the client of the app maker's cloud service (app version check, user notices,
 * crash reports, redeem codes), which com.telnevex.core.remote.RemoteAccess talks to. That
 * service can't be had here, so this stand-in answers every call as an unreachable service does:
 * it throws java.net.ConnectException, and RemoteAccess's callers take their failure paths.
 */
package com.telnevex.cloud;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

public class CloudClient {

    /**
     * Calls action with params on the cloud service and returns the reply's data as JSON.
     * Here: always fails to connect.
     */
    public static String call(String action, Map<String, String> params) throws IOException {
        throw new ConnectException("cloud service unreachable: " + action);
    }
}
