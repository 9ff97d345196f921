package com.valdanor.basiccomponent.titan.aidl;

import java.util.HashMap;

/**
 * Heartbeat intervals of the main long link in seconds, -1 for native's default, and extra
 * settings passed on as they are.
 */
public class HeartBeatConfig {
    public int foregroundInterval;
    public int backgroundInterval;
    public HashMap<String, String> extras;

    public HeartBeatConfig(int foregroundInterval, int backgroundInterval, HashMap<String, String> extras) {
        this.foregroundInterval = foregroundInterval;
        this.backgroundInterval = backgroundInterval;
        this.extras = extras;
    }
}
