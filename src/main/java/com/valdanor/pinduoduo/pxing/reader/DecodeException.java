package com.valdanor.pinduoduo.pxing.reader;

public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
