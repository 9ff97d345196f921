package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * State passed with each response callback: more data follows, or the body is complete.
 */
public enum TResponseState {
    kRespStateReceiving(0),
    kRespStateCompleted(1);

    private final int value;

    TResponseState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
