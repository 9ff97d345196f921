package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Arrays;

/**
 * One long-link host handed to native: type 1 is the main link, type 2 the multicast link.
 */
public class HostNetConfig {
    public int type;
    public String originHost;
    public String[] backupIps;
    public int[] ports;
    public String[] debugIps;
    public int[] debugPorts;
    public boolean enable;
    public boolean noopSysalarm;

    public HostNetConfig(int type, String originHost, String[] backupIps, int[] ports, String[] debugIps,
                         int[] debugPorts, boolean enable, boolean noopSysalarm) {
        this.type = type;
        this.originHost = originHost;
        this.backupIps = backupIps;
        this.ports = ports;
        this.debugIps = debugIps;
        this.debugPorts = debugPorts;
        this.enable = enable;
        this.noopSysalarm = noopSysalarm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HostNetConfig)) return false;
        HostNetConfig that = (HostNetConfig) o;
        return type == that.type && enable == that.enable && noopSysalarm == that.noopSysalarm
                && (originHost == null ? that.originHost == null : originHost.equals(that.originHost))
                && Arrays.equals(backupIps, that.backupIps) && Arrays.equals(ports, that.ports)
                && Arrays.equals(debugIps, that.debugIps) && Arrays.equals(debugPorts, that.debugPorts);
    }

    @Override
    public int hashCode() {
        return 31 * type + (originHost != null ? originHost.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "HostNetConfig{type=" + type + ", originHost='" + originHost + "', backupIps=" + Arrays.toString(backupIps)
                + ", ports=" + Arrays.toString(ports) + ", debugIps=" + Arrays.toString(debugIps)
                + ", debugPorts=" + Arrays.toString(debugPorts) + ", enable=" + enable + ", noopSysalarm=" + noopSysalarm + '}';
    }
}
