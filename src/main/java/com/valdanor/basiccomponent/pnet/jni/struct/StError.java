package com.valdanor.basiccomponent.pnet.jni.struct;

public class StError {
    public int code;
    public String msg;

    @Override
    public String toString() {
        return "StError{code=" + code + ", msg=" + msg + "}";
    }
}
