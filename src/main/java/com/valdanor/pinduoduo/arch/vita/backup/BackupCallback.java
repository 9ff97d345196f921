package com.valdanor.pinduoduo.arch.vita.backup;

/**
 * Progress of unpacking one built-in component.
 */
public interface BackupCallback {
    void reportStart();

    void reportSuccess();

    void reportFail(String errMsg);
}
