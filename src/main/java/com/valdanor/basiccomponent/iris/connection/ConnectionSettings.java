/*
 * Holds the static values ConnectionFactory reads when building the default client: HTTP/2 off and
 * a 10000 ms read timeout.
 */
package com.valdanor.basiccomponent.iris.connection;

public class ConnectionSettings {
    /**
     * 连接开启http2.0特性
     */
    private static  boolean enabled = false;
    /**
     * 超时时间，默认10s
     */
    private static volatile long timeoutMs = 10000L;

    public static boolean getEnabled() {
        return enabled;
    }

    public static long getTimeoutMs() {
        return timeoutMs;
    }
}
