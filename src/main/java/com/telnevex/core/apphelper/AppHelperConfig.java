/*
 * Holds mutable settings for periodic connectivity pings: the interval, the timeout, the method,
 * and separate host/port pairs for an internet check and a server check. Each setting has a
 * default that callers can change through its setter. Nothing is validated, so any value,
 * including zero or a negative number, is stored as given.
 */
package com.telnevex.core.apphelper;

public class AppHelperConfig {
    /**
     * The default pings every 10 seconds (10 * 1000 = 10000 ms).
     */
    private int pingIntervalMills = 10 * 1000;
    private String pingInternetHost = "pos.example";
    private int pingInternetPort = 80;
    private String pingServerHost = "pos.example";
    private int pingServerPort = 80;
    /**
     * The default timeout is 3000 ms, shorter than the default 10000 ms interval.
     */
    private int pingTimeoutMills = 3000;
    /**
     * The default method name. Which values are accepted is decided by the code that reads this
     * setting.
     */
    private String pingMethod = "socket";

    public int getPingIntervalMills() {
        return pingIntervalMills;
    }

    public void setPingIntervalMills(int pingIntervalMills) {
        this.pingIntervalMills = pingIntervalMills;
    }

    public String getPingInternetHost() {
        return pingInternetHost;
    }

    public void setPingInternetHost(String pingInternetHost) {
        this.pingInternetHost = pingInternetHost;
    }

    public int getPingInternetPort() {
        return pingInternetPort;
    }

    public void setPingInternetPort(int pingInternetPort) {
        this.pingInternetPort = pingInternetPort;
    }

    public String getPingServerHost() {
        return pingServerHost;
    }

    public void setPingServerHost(String pingServerHost) {
        this.pingServerHost = pingServerHost;
    }

    public int getPingServerPort() {
        return pingServerPort;
    }

    public void setPingServerPort(int pingServerPort) {
        this.pingServerPort = pingServerPort;
    }

    public int getPingTimeoutMills() {
        return pingTimeoutMills;
    }

    public void setPingTimeoutMills(int pingTimeoutMills) {
        this.pingTimeoutMills = pingTimeoutMills;
    }

    public String getPingMethod() {
        return pingMethod;
    }

    public void setPingMethod(String pingMethod) {
        this.pingMethod = pingMethod;
    }
}
