package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * Receives the native client's log lines.
 */
public interface ILogger {
    void Write(int level, String tag, String msg);
}
