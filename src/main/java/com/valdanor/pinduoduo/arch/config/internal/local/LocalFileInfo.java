package com.valdanor.pinduoduo.arch.config.internal.local;

/**
 * Record kept in the "base-support" store for one encrypted data file: its version (bs), its path
 * and the AES key it was written with.
 */
public class LocalFileInfo {
    public String bs;
    public String filePath;
    public String key;

    public LocalFileInfo(String bs, String filePath, String key) {
        this.bs = bs;
        this.filePath = filePath;
        this.key = key;
    }
}
