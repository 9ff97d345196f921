package com.valdanor.pinduoduo.patch;

/**
 * Patch kinds; code matches the "type" of a patch-upgrade reply and the task keys of VolantisConfig.
 */
public enum PatchType {
    TINKER(0),
    EFIX(3);

    public final int code;

    PatchType(int code) {
        this.code = code;
    }
}
