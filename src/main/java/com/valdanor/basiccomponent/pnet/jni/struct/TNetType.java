package com.valdanor.basiccomponent.pnet.jni.struct;

public enum TNetType {
    kNetTypeNone(0),
    kNetTypeWifi(1),
    kNetTypeMobile(2);

    private final int value;

    TNetType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
