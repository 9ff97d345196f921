package com.valdanor.pinduoduo.arch.config;

public interface ContentListener {
    void onContentChanged(String key, String oldValue, String newValue);
}
