package com.valdanor.basiccomponent.pnet.jni.struct;

public enum TMethodType {
    GET(0),
    POST(1),
    PUT(2),
    PATCH(3),
    DELETE(4);

    private final int value;

    TMethodType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
