package com.valdanor.basiccomponent.pnet.jni.struct;

public class StHttp2Config {
    public boolean enableProtoDebug;
    /**
     * Flow-control windows in bytes.
     */
    public int connWindowSize;
    public int streamWindowSize;
}
