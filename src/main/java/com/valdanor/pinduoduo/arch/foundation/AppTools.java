package com.valdanor.pinduoduo.arch.foundation;

import android.os.Bundle;

import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

/**
 * Facts about the running app: package, versions, channel, process and foreground state.
 */
public interface AppTools {

    String deviceId();

    String packageName();

    Bundle metaData();

    String subtype();

    long internalNo();

    String versionName();

    int versionCode();

    <T> T systemService(String name);

    String processName();

    boolean isForeground();

    Valuable<String> channelV2();

    String channelComposite();

    Valuable<String> dynamicPackagingInfo();

    void addAppStateListener(AppStateListener listener);

    void removeAppStateListener(AppStateListener listener);

    interface AppStateListener {
        void onVisibleChange(boolean visible);
    }
}
