package com.valdanor.startup.vita;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IVitaProvider;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.core.app.info.AppInfoProvider;
import xmg.mobilebase.core.app.runtime.AppRuntime;

/**
 * The app's vita provider: builds the real component engine, keeps vita's stores in MMKV and reads
 * config and AB values from the app's config service.
 */
public class VitaProviderImpl implements IVitaProvider {

    private static final long START_TIME = System.currentTimeMillis();

    @Override
    public VitaManager provideVitaManager(IVitaProvider vitaProvider) {
        return new VitaManagerImpl(vitaProvider);
    }

    @Override
    public AppInfoProvider provideAppInfoProvider() {
        return AppRuntime.getAppInfoProvider();
    }

    @Override
    public String provideV3ComponentDownloadHost() {
        return providerHost();
    }

    @Override
    public long appStartTime() {
        return START_TIME;
    }

    @Override
    public IVitaMMKV provideMmkv(String path, boolean multiProcess, String defValue) {
        return new VitaMmkv(MmkvFactory.open(path, multiProcess));
    }

    @Override
    public IConfigCenter provideConfigCenter() {
        return new ConfigCenter();
    }

    @Override
    public Map<String, String> assembleRequestHeader() {
        return new HashMap<>();
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.currentApplication();
    }

    private static class ConfigCenter implements IConfigCenter {
        @Override
        public String getConfiguration(String key, String defaultValue) {
            return ConfigServiceProxy.getInstance().getConfiguration(key, defaultValue);
        }

        @Override
        public boolean getConsistentGrayValue(String key, boolean defaultValue) {
            return AbTestManager.getBoolean(key, defaultValue);
        }

        @Override
        public String getExpValue(String key, String defaultValue) {
            return AbTestManager.getExpValue(key, defaultValue);
        }

        @Override
        public boolean isFlowControl(String key, boolean defaultValue) {
            return AbTestManager.getInstance().isFlowControl(key, defaultValue);
        }

        @Override
        public boolean isConfigUpdatedCurrentProcess() {
            return ConfigServiceProxy.getInstance().isUpdatedCurrentProcess();
        }

        @Override
        public boolean registerConfigListener(String configKey, boolean includeChildKey, ConfigListener configListener) {
            return ConfigServiceProxy.getInstance().registerListener(configKey,
                    (key, previous, current) -> configListener.onConfigChanged(key, current));
        }
    }
}
