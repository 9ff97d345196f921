package com.valdanor.pinduoduo.arch.config;

public interface ConfigCvvListener {
    void onConfigCvvChange(String key, String value);
}
