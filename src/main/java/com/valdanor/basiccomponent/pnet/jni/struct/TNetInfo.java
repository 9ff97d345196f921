package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * The network the native client runs on, as PnetPlatform.GetNetInfo hands it over.
 */
public class TNetInfo {
    /**
     * A TNetType value.
     */
    public int netType;
    public String netTypeName;

    @Override
    public String toString() {
        return "TNetInfo{netType=" + netType + ", netTypeName=" + netTypeName + "}";
    }
}
