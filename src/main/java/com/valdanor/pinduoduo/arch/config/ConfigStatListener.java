package com.valdanor.pinduoduo.arch.config;

public interface ConfigStatListener {
    void onConfigStatChange(String checkUpdate, String updateResult);
}
