/*
 * Supplies a minimal runtime: the application from the current activity thread; stub foreground,
 * config, key-value store and manager objects; a logging reporter; and neutral values for headers,
 * start time and download host.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.stub.LoggingVitaReporter;
import com.valdanor.pinduoduo.arch.vita.stub.StubConfigCenter;
import com.valdanor.pinduoduo.arch.vita.stub.StubForeground;
import com.valdanor.pinduoduo.arch.vita.stub.StubKeyValueStore;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.core.app.info.AppInfoProvider;
import xmg.mobilebase.core.app.runtime.AppRuntime;

public class DefaultVitaProvider implements IVitaProvider {

    @Override
    public VitaManager provideVitaManager(IVitaProvider IVitaProvider) {
        // Each call builds a new StubVitaManager bound to the given provider.
        return new StubVitaManager(IVitaProvider);
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.currentApplication();
    }

    @Override
    public IForeground provideForeground() {
        return new StubForeground();
    }

    @Override
    public IConfigCenter provideConfigCenter() {
        return new StubConfigCenter();
    }

    @Override
    public VitaManager.IVitaReporter provideVitaReporter() {
        return new LoggingVitaReporter();
    }

    @Override
    public IVitaMMKV provideMmkv(String name, boolean multiProcess, String defaultValue) {
        // Ignores all three arguments and returns a new store on each call, so every caller,
        // whatever name it asks for, gets its own separate instance.
        return new StubKeyValueStore();
    }

    @Override
    public AppInfoProvider provideAppInfoProvider() {
        return AppRuntime.getAppInfoProvider();
    }

    @Override
    public Map<String, String> assembleRequestHeader() {
        // Returns a new mutable empty map on each call, so callers may add headers without
        // affecting later calls.
        return new HashMap<>();
    }

    @Override
    public long appStartTime() {
        // Always zero, not a measured start time.
        return 0;
    }

    @Override
    public String provideV3ComponentDownloadHost() {
        return "";
    }
}
