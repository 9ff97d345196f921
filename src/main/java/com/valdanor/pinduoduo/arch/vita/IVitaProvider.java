/*
 * Host-app hooks the Vita SDK needs: app info, storage, manager construction, request headers and
 * the Application must be supplied, while hosts, feature switches and optional collaborators have
 * defaults. Several defaults return null, so callers must cope with an absent reporter, security
 * module, config center, low-power module and error reporter. VitaManager builds one provider
 * through its no-arg constructor and hands it to provideVitaManager.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.common.DefaultForeground;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.LowStorage;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.Map;

import xmg.mobilebase.core.app.info.AppInfoProvider;

public interface IVitaProvider {
    AppInfoProvider provideAppInfoProvider();

    default String providerHost() {
        // Reads the environment through the provider registered in VitaContext, not through this
        // instance; both HTJ environments map to one host, and every other environment, including
        // the default ONLINE_PROD, maps to the other.
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case HTJ_PROD:
            case HTJ_TEST:
                return "https://apiv2.alt-vendor.example";
            default:
                return "https://meta.vendor.example";
        }
    }

    String provideV3ComponentDownloadHost();

    default String manualFetchApi() {
        return "/api/app/v1/component/manual/query";
    }

    default boolean uninstallWhenInvalid() {
        // Re-read on every call from the AB flag, with false as the fallback passed to the lookup.
        return AbTestManager.getFlag("uninstall_comp_when_not_meet_app_ver", false);
    }

    default boolean isDebug() {
        return false;
    }


    /**
     * app启动时间, 取毫秒时间戳
     */
    long appStartTime();

    default VitaClient.Env vitaClientEnv() {
        return VitaClient.Env.ONLINE_PROD;
    }

    default String processNameForDownload() {
        return null;
    }

    default boolean isProcessStartByUser() {
        return true;
    }

    default VitaManager.IVitaReporter provideVitaReporter() {
        return null;
    }

    IVitaMMKV provideMmkv(String path, boolean multiProcess, String defValue);

    /**
     * Called by VitaManager.get with the provider it just built; the manager's sole constructor
     * registers the provider it receives and the manager itself in VitaContext.
     */
    VitaManager provideVitaManager(IVitaProvider vitaProvider);

    default void onVitaLaunch(VitaManager vitaManager) {
    }

    default IForeground provideForeground() {
        return new DefaultForeground();
    }

    default String provideWebCompId() {
        return "com.valdanor.pinduoduo.web";
    }

    default LowStorage provideLowStorage() {
        return new DefaultLowStorage();
    }

    default IVitaSecurity provideVitaSecurity() {
        return null;
    }

    default boolean fixManifestNotFound() {
        return false;
    }

    Map<String, String> assembleRequestHeader();

    /**
     * This switch and openGc default to false, so VitaManager schedules component migration and
     * the daily gc only when a provider overrides them.
     */
    default boolean changeCompRootDir() {
        return false;
    }

    default IConfigCenter provideConfigCenter() {
        return null;
    }

    default boolean openGc() {
        return false;
    }

    default LowPower provideLowPower() {
        return null;
    }

    default ErrorReporter provideErrorReporter() {
        return null;
    }

    Application getApplication();
}
