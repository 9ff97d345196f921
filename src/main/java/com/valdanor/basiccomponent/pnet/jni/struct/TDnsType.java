package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * Where the pre-resolved IPs of a request came from.
 */
public enum TDnsType {
    kDnsType_unknown(0),
    kDnsType_gslb(1),
    kDnsType_hardcode(2);

    private final int value;

    TDnsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
