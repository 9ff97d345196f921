/*
 * Chooses which HTTP path the remote-config code uses. Two static switches, both off by default,
 * are changed through the setters. buildAbExpCall reads the experiment switch to return either a
 * BatchHttpCall or an AbExpQuickCall. fetchConfig decides from its own conditions whether
 * FetchConfigClient downloads over a plain connection or through the CDN client. A switch affects
 * only builder calls made after it is set.
 */
package com.valdanor.pinduoduo.arch.config.http;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.List;

import xmg.mobilebase.core.app.runtime.AppRuntime;

public class ConfigHttpSwitch {
    private static final String TAG = "PinRC.CallManager";
    private static boolean abExpUseSystemCall = false;
    private static boolean configUseSystemCall = false;

    public static void setAbExpUseSystemCall(boolean useSystemCall) {
        ConfigHttpSwitch.abExpUseSystemCall = useSystemCall;
    }

    public static void setConfigUseSystemCall(boolean useSystemCall) {
        ConfigHttpSwitch.configUseSystemCall = useSystemCall;
    }

    public static boolean isConfigUseSystemCall(){
        return ConfigHttpSwitch.configUseSystemCall;
    }

    public static HttpCall<ABExpWorker.ExpResponse> buildAbExpCall(Supplier<String> appKeySupplier, List<String> forceUpdateKeys, long expVersion, boolean skipConfigVersion, long configVersion, ConfigEngine.ConfigStores abExpStore) {
        // The plain-connection call is used only when all three conditions hold: the switch is on,
        // the environment is exactly "prod", and the gray check passes. With the switch on in a
        // test environment, QuickCall is still used.
        if (abExpUseSystemCall && SafeCollections.safeEquals("prod", AppRuntime.getInfo().getEnvironment()) && GrayUtils.isAbtestSystemCallInGray()) {
            Logger2.info(TAG, "buildAbExpCall use systemCall");
            return new BatchHttpCall(appKeySupplier, forceUpdateKeys, expVersion, skipConfigVersion, configVersion, abExpStore);
        } else {
            Logger2.info(TAG, "buildAbExpCall use quickCall");
            return new AbExpQuickCall(appKeySupplier, forceUpdateKeys, expVersion, skipConfigVersion, configVersion, abExpStore);
        }
    }

    public static ConfigHttpResult fetchConfig(String url, boolean needDigest) throws Exception {
        // The plain-connection fetch needs needDigest, a "prod" environment and the ab-test key,
        // which defaults to false; otherwise, including in any non-prod environment, the CDN
        // client fetches the URL.
        if (needDigest && "prod".equals(AppRuntime.getInfo().getEnvironment()) && AbTestManager.getBoolean("open_config_use_system_call_7010", false)) {
            Logger2.info(TAG, "fetch config use system call");
            return FetchConfigClient.get().fetchByUrl(url);
        }
        else {
            Logger2.info(TAG, "fetch config use cdnTransportClient");
            return FetchConfigClient.get().fetch(url);
        }
    }
}
