package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * One connection attempt of a multi-link request; connected marks the attempt that answered.
 */
public class ConnectEntry {
    public final MultiActiveInfo info;
    public final boolean connected;

    public ConnectEntry(MultiActiveInfo info, boolean connected) {
        this.info = info;
        this.connected = connected;
    }
}
