package com.valdanor.basiccomponent.pnet.jni.struct;

public enum TProtocolVersion {
    kProtocolHttp1_1(1),
    kProtocolHttp2_0(2),
    kProtocolHttp3(3);

    private final int value;

    TProtocolVersion(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
