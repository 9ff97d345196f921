package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * App events reported to the long link; the value is what native receives.
 */
public enum ETitanAppEventType {
    kAppEventFloatWindow(1);

    private final int value;

    ETitanAppEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
