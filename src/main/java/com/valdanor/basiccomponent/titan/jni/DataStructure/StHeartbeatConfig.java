package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Heartbeat intervals of one link type, in seconds; -1 keeps native's default.
 */
public class StHeartbeatConfig {
    public int foregroundInterval;
    public int backgroundInterval;

    public StHeartbeatConfig(int foregroundInterval, int backgroundInterval) {
        this.foregroundInterval = foregroundInterval;
        this.backgroundInterval = backgroundInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StHeartbeatConfig)) return false;
        StHeartbeatConfig that = (StHeartbeatConfig) o;
        return foregroundInterval == that.foregroundInterval && backgroundInterval == that.backgroundInterval;
    }

    @Override
    public int hashCode() {
        return 31 * foregroundInterval + backgroundInterval;
    }

    @Override
    public String toString() {
        return "StHeartbeatConfig{" + foregroundInterval + "," + backgroundInterval + '}';
    }
}
