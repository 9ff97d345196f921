package com.valdanor.basiccomponent.nova;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;
import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Arrays;
import java.util.List;

/**
 * Static front for TitanLogic. Before the native library is loaded, setters store their values,
 * and init replays them through applyPendingConfig.
 */
public class NovaWrapper {
    private static Class<? extends NovaDelegate> delegateClass;
    private static StShardInfo[] shardInfoArray;
    private static final Object initLock = new Object();
    private static volatile boolean initialized = false;
    private static NovaDelegate delegate = null;
    private static NovaDelegate defaultDelegate = null;
    private static boolean pending = false;
    // Last values passed to the setters, replayed by applyPendingConfig
    private static int foregroundState = -1;
    private static StShardInfo defaultShardInfo = null;
    private static String type1WhiteRegex = "";
    private static String type2WhiteRegex = "";
    private static String type1BlackRegex = "";
    private static String type2BlackRegex = "";
    private static StGslbConfig gslbConfig = null;
    private static StHttpDnsConfig httpDnsConfig = null;
    private static final Object delegateLock = new Object();
    /**
     * Only a true flag is forwarded to native; false notifications are dropped.
     */
    private static ConnectionReceiver.NetworkChangeListener connectionListener = new ConnectionReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean z) {
            if (z) {
                TitanLogic.onNetWorkChangeForNova();
            }
        }
    };

    /**
     * Returns null when no class is registered or instantiation throws. A failure is only logged.
     */
    private static NovaDelegate newDelegate() {
        if (delegateClass != null) {
            try {
                return delegateClass.newInstance();
            } catch (Throwable th) {
                Logger2.info("NovaWrapper", "newInstance :%s", SafeCollections.getMessage(th));
                return null;
            }
        }
        return null;
    }

    /**
     * A created instance is cached. While creation yields null it is retried on every call, and
     * defaultDelegate is returned instead.
     */
    public static NovaDelegate getDelegate() {
        NovaDelegate novaDelegate = delegate;
        if (novaDelegate == null) {
            novaDelegate = newDelegate();
            delegate = novaDelegate;
        }
        return novaDelegate == null ? defaultDelegate : novaDelegate;
    }

    public static void setDefaultDelegate(NovaDelegate novaDelegate) {
        defaultDelegate = novaDelegate;
        Logger2.info("NovaWrapper", "setNovaDefalultDelegate");
    }

    public static boolean init() {
        // Lock-free fast path on the volatile flag, rechecked under initLock below.
        if (!initialized) {
            SystemClock.elapsedRealtime();
            // Library loading happens outside the lock. A failure leaves initialized false, so a
            // later call tries again.
            if (!NativeEnvironmentChecker.isSoLoaded() && !NativeEnvironmentChecker.loadSo()) {
                Logger2.error("NovaWrapper", "loadLibraryForNova fail return");
                return false;
            }
            synchronized (initLock) {
                SystemClock.elapsedRealtime();
                NovaDelegate currentDelegate = getDelegate();
                // A delegate class or default delegate must be set before init, or init returns
                // false every time.
                if (currentDelegate == null) {
                    Logger2.error("NovaWrapper", "must setNovaDelegateImpCls before Init");
                    return false;
                } else if (!initialized) {
                    StringBuilder sb = new StringBuilder();
                    long xlogStart = SystemClock.elapsedRealtime();
                    // Native log level is 0 for debug builds and 2 otherwise.
                    TitanLogic.registerNativeXlog("libmarsxlog.so", TitanUtil.isDebugBuild(currentDelegate.getApplicationContext()) ? 0 : 2);
                    sb.append("NovaInit:RegisterNativeXlog:");
                    sb.append(SystemClock.elapsedRealtime() - xlogStart);
                    sb.append("\t");
                    long configStart = SystemClock.elapsedRealtime();
                    TitanLogic.loadRemoteConfigs();
                    sb.append("NovaInit:initAndRegisterTitanAbAndConfig:");
                    sb.append(SystemClock.elapsedRealtime() - configStart);
                    sb.append("\t");
                    long initStart = SystemClock.elapsedRealtime();
                    // TitanLogic.init must precede the replay, because the replayed setters now
                    // forward straight to TitanLogic.
                    ConnectionReceiver.getsIntance().registerNetworkListener(currentDelegate.getApplicationContext(), connectionListener);
                    TitanLogic.init(currentDelegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                    // The stored values are not cleared, so any later call would replay them
                    // again.
                    applyPendingConfig();
                    StShardInfo currentDefaultStShardInfo = currentDelegate.getCurrentDefaultStShardInfo();
                    StNovaSetupConfig novaConfig = currentDelegate.getNovaConfig();
                    // Applied after the replay, so the delegate's shard info overrides one
                    // recorded before loading.
                    if (currentDefaultStShardInfo != null) {
                        setDefaultShardInfo(currentDefaultStShardInfo);
                    } else {
                        Logger2.error("NovaWrapper", "currentDefaultStShardInfo is null");
                    }
                    if (novaConfig != null) {
                        TitanLogic.initNova(novaConfig);
                    } else {
                        Logger2.error("NovaWrapper", "novaConfig is null");
                    }
                    // Re-sends the last values kept by setGslbConfig and setHttpDnsConfig, which
                    // store them even after forwarding.
                    if (gslbConfig != null) {
                        setGslbConfig(gslbConfig);
                    }
                    if (httpDnsConfig != null) {
                        setHttpDnsConfig(httpDnsConfig);
                    }
                    // Set only after all setup, so fast-path callers never see true for a
                    // half-initialized state.
                    initialized = true;
                    sb.append("NovaInit Init Suc:");
                    sb.append(SystemClock.elapsedRealtime() - initStart);
                    Logger2.info("NovaWrapper", sb.toString());
                    return true;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 1 means foreground and any other value background. -1 is the "not recorded" mark, so a -1
     * passed before loading is never replayed.
     */
    public static void setForeground(int i) {
        foregroundState = i;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.onForegroundForNova(i == 1);
            return;
        }
        Logger2.info("NovaWrapper", "so not load! OnForegroundForNova:%s", Integer.valueOf(i));
    }

    /**
     * Before loading, only the latest array is kept.
     */
    public static void setShardInfoArray(StShardInfo[] stShardInfoArr) {
        shardInfoArray = stShardInfoArr;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.updateShardInfoList(stShardInfoArr);
        }
    }

    public static void setDefaultShardInfo(StShardInfo stShardInfo) {
        defaultShardInfo = stShardInfo;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.onDefaultShardInfoChange(stShardInfo);
            return;
        }
        Logger2.info("NovaWrapper", "so not load! OnDefaultShardInfoChange:%s", stShardInfo);
    }

    /**
     * Each setter forwards if the library is loaded, and otherwise just stores the value again.
     */
    public static void applyPendingConfig() {
        StringBuilder sb = new StringBuilder();
        if (foregroundState != -1) {
            sb.append("supplementaryLogic:foreGroundRecord:");
            sb.append(foregroundState);
            sb.append("\t");
            setForeground(foregroundState);
        }
        if (defaultShardInfo != null) {
            sb.append("StShardInfo:");
            sb.append(defaultShardInfo);
            sb.append("\t");
            setDefaultShardInfo(defaultShardInfo);
        }
        if (shardInfoArray != null) {
            sb.append("shardInfoArray:");
            sb.append(Arrays.toString(shardInfoArray));
            sb.append("\t");
            setShardInfoArray(shardInfoArray);
        }
        // A pair of empty regexes recorded before loading is not replayed.
        if (!TextUtils.isEmpty(type1WhiteRegex) || !TextUtils.isEmpty(type1BlackRegex)) {
            sb.append("supplementaryLogic:type:1, whiteRegex:");
            sb.append(type1WhiteRegex);
            sb.append(" blackRegex:");
            sb.append(type1BlackRegex);
            sb.append("\t");
            setSupplementaryRegex(1, type1WhiteRegex, type1BlackRegex);
        }
        if (!TextUtils.isEmpty(type2WhiteRegex) || !TextUtils.isEmpty(type2BlackRegex)) {
            sb.append("supplementaryLogic:type:2, whiteRegex:");
            sb.append(type2WhiteRegex);
            sb.append(" blackRegex:");
            sb.append(type2BlackRegex);
            sb.append("\t");
            setSupplementaryRegex(2, type2WhiteRegex, type2BlackRegex);
        }
        Logger2.info("NovaWrapper", sb.toString());
    }

    /**
     * Runs init only when not yet initialized and logs the time it took, keyed by scene.
     */
    private static boolean forceInit(String str) {
        if (isInitialized()) {
            return true;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean init = init();
        Logger2.warn("NovaWrapper", "scene:" + str + " forceInit Nova cost:" + (SystemClock.elapsedRealtime() - elapsedRealtime) + " suc:" + init);
        return init;
    }

    public static StHostRedirectInfo getGslbRedirectInfo(boolean z, String str, String str2, String str3, String str4, List<String> list, int i, boolean z2) {
        // The native query runs even when the forced init fails. Its result is then marked below.
        boolean forceInit = z ? forceInit("GetGslbRedirectInfo") : true;
        StHostRedirectInfo gslbRedirectInfo = TitanLogic.getGslbRedirectInfo(str, str2, str3, str4, list, i, z2);
        // Marks results obtained while the forced initialization failed
        if (z && !forceInit && gslbRedirectInfo != null) {
            gslbRedirectInfo.gslbcache = -3;
        }
        return gslbRedirectInfo;
    }

    public static StHostByNameFromNovaResult getHostByNameFromNova(boolean z, String str, String str2, String str3, String str4, List<String> list, int i, boolean z2, boolean z3, int i2, int i3, boolean z4, int i4, int i5, boolean z5, boolean z6, boolean z7, int i6, int i7) {
        boolean forceInit = z ? forceInit("StHostByNameFromNovaResult") : true;
        Logger2.debug("NovaWrapper", "GetHostByNameFromNova host:%s ,sharBizUnit:%s ,preloadBizList:%s", str, str4, list);
        StHostByNameFromNovaResult hostByNameFromNova = TitanLogic.getHostByNameFromNova(str, str2, str3, str4, list, i, z2, z3, i2, i3, z4, i4, i5, z5, z6, z7, i6, i7);
        if (z && !forceInit && hostByNameFromNova != null) {
            hostByNameFromNova.gslbcache = -3;
            Logger2.warn("NovaWrapper", "StHostByNameFromNovaResult forceInitNova fail");
        }
        return hostByNameFromNova;
    }

    /**
     * Any type other than 1 is stored in the type-2 slot.
     */
    public static void setSupplementaryRegex(int i, String str, String str2) {
        if (i == 1) {
            type1WhiteRegex = str;
            type1BlackRegex = str2;
        } else {
            type2WhiteRegex = str;
            type2BlackRegex = str2;
        }
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setHostFilter(i, str, str2);
            return;
        }
        Logger2.info("NovaWrapper", "so not load type:%d, whiteRegex:%s ,blackRegex:%s", Integer.valueOf(i), str, str2);
    }

    /**
     * Always stored, so init can resend it after loading.
     */
    public static void setHttpDnsConfig(StHttpDnsConfig stHttpDnsConfig) {
        httpDnsConfig = stHttpDnsConfig;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setHttpDnsConfig(stHttpDnsConfig);
        } else {
            Logger2.info("NovaWrapper", "so not load SetHttpDnsConfig:%s", stHttpDnsConfig);
        }
    }

    public static void setGslbConfig(StGslbConfig stGslbConfig) {
        gslbConfig = stGslbConfig;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setGslbConfig(stGslbConfig);
        } else {
            Logger2.info("NovaWrapper", "so not load SetGslbConfig:%s", stGslbConfig);
        }
    }
}
