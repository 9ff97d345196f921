// Stand-in for the ROM vendor's push SDK data message, which no registry serves.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private int version;
    private int type;
    private long msgId;
    private String data;

    public int getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getData() {
        return data;
    }
}
