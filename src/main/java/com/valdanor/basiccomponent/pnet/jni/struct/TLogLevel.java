package com.valdanor.basiccomponent.pnet.jni.struct;

public enum TLogLevel {
    INFO(2);

    private final int value;

    TLogLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
