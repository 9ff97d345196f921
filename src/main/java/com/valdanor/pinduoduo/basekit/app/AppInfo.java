package com.valdanor.pinduoduo.basekit.app;

public interface AppInfo {
    String getAppId();

    String getAppVersion();

    String getChannel();
}
