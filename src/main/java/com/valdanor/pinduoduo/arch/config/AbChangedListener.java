package com.valdanor.pinduoduo.arch.config;

public interface AbChangedListener {
    void onAbChanged();
}
