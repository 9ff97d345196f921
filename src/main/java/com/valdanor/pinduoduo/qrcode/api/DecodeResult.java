package com.valdanor.pinduoduo.qrcode.api;

/**
 * One decoded code: the format the native decoder reports, the text, and the extra int it hands
 * back (-1 when unset).
 */
public class DecodeResult {
    private final int type;
    private final String text;
    private final int extra;

    public DecodeResult(int type, String text, int extra) {
        this.type = type;
        this.text = text;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "DecodeResult{type=" + type + ", text=" + text + ", extra=" + extra + "}";
    }
}
