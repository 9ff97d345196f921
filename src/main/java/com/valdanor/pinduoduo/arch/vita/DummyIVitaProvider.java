/*
 * Supplies a placeholder implementation of IVitaProvider in which every provide method builds a
 * new dummy collaborator on each call, and the plain-value methods return empty strings, zero or a
 * fixed constant. No state is kept between calls, so the order of calls does not matter. Only
 * getApplication reaches outside this class, delegating to PddActivityThread.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.dummy.DummyConfigCenter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyForeground;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaReporter;
import com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.HashMap;
import java.util.Map;

public class DummyIVitaProvider implements IVitaProvider {
    @Override
    public VitaManager provideVitaManager(IVitaProvider vitaProvider) {
        // The manager is bound to the argument rather than to this instance, so a caller may hand
        // it a different provider.
        return new DummyVitaManager(vitaProvider);
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.currentApplication();
    }

    @Override
    public IForeground provideForeground() {
        return new DummyForeground();
    }

    @Override
    public IConfigCenter provideConfigCenter() {
        return new DummyConfigCenter();
    }

    @Override
    public VitaManager.IVitaReporter provideVitaReporter() {
        return new DummyVitaReporter();
    }

    @Override
    public IVitaMMKV provideMmkv(String moduleName, boolean multiProcess, String dirPath) {
        return new DummyVitaMMKV();
    }

    @Override
    public AppInfoProvider provideAppInfoProvider() {
        // A new anonymous object is built on each call; every string it reports is empty and
        // internalNo is 0.
        return new AppInfoProvider() {
            @Override
            public String appVersion() {
                return "";
            }

            @Override
            public String buildNo() {
                return "";
            }

            @Override
            public String deviceId() {
                return "";
            }

            @Override
            public String channel() {
                return "";
            }

            @Override
            public long internalNo() {
                return 0;
            }

            @Override
            public String operator() {
                return "";
            }

            @Override
            public String network() {
                return "";
            }
        };
    }

    @Override
    public long appStartTime() {
        // Returns zero rather than a real timestamp.
        return 0;
    }

    @Override
    public String provideV3ComponentDownloadHost() {
        return "";
    }

    @Override
    public String provideBsPatchHeader() {
        // The only non-empty string this provider returns.
        return "PDD_DIFF";
    }

    @Override
    public Map<String, String> assembleRequestHeader() {
        // A fresh mutable map is returned on each call, so entries a caller adds do not carry over
        // to later calls.
        return new HashMap<>();
    }
}
