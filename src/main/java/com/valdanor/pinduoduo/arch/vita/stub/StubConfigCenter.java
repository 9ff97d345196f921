/*
 * Config center that keeps no state, so every answer depends only on the default the caller passes
 * in.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import com.valdanor.pinduoduo.arch.vita.IConfigCenter;

/**
 * 配置中心的空实现，总是返回默认值
 */
public class StubConfigCenter implements IConfigCenter {
    @Override
    public boolean getConsistentGrayValue(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public boolean isConfigUpdatedCurrentProcess() {
        // Reports that no config has changed in this process.
        return false;
    }

    @Override
    public String getConfiguration(String key, String defValue) {
        return defValue;
    }

    @Override
    public boolean isFlowControl(String configKey, boolean defValue) {
        return defValue;
    }

    @Override
    public boolean registerConfigListener(String key, boolean isKeyPrefix, ConfigListener configListener) {
        // The listener is dropped and false returned, so it is never called.
        return false;
    }

    @Override
    public String getExpValue(String configKey, String defValue) {
        return defValue;
    }
}
