package com.valdanor.pinduoduo.arch.config;

public interface AbVersionListener {
    void onAbVersionChange(long version, long subVersion);
}
