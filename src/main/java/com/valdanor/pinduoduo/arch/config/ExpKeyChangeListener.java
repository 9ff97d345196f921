package com.valdanor.pinduoduo.arch.config;

public interface ExpKeyChangeListener {
    void onExpKeyChange();
}
