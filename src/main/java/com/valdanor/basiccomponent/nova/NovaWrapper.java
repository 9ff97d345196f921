/*
 * Gives static Java access to the native Nova logic in TitanLogic and keeps the last configuration
 * in step with it. Each setter first stores its value in a static field. It then forwards the
 * value to native code only if the native library is loaded, and otherwise only logs. init() loads
 * the library, gets a delegate, registers logging and the network listener, initializes TitanLogic
 * and replays the stored values through applyPendingConfig. After that it applies the delegate's
 * shard info and Nova config and any stored GSLB and HTTP-DNS configs. The two host lookups can
 * force init first and mark their results if forcing fails.
 */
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

public class NovaWrapper {
    /**
     * Class that newDelegate creates through its no-argument constructor.
     */
    private static Class<? extends NovaDelegate> delegateClass;
    private static StShardInfo[] shardInfoArray;
    private static final Object initLock = new Object();
    /**
     * Volatile so the unlocked check in init sees a value published by another thread; init checks
     * it again under initLock so the native setup runs once.
     */
    private static volatile boolean initialized = false;
    /**
     * Cached result of newDelegate; while it stays null, getDelegate uses defaultDelegate instead.
     */
    private static NovaDelegate delegate = null;
    private static NovaDelegate defaultDelegate = null;
    private static boolean pending = false;
    // Last values passed to the setters, replayed by applyPendingConfig
    private static int foregroundState = -1;
    private static StShardInfo defaultShardInfo = null;
    /**
     * Empty strings mean "not set"; applyPendingConfig replays a type only when its white or black
     * regex is non-empty.
     */
    private static String type1WhiteRegex = "";
    private static String type2WhiteRegex = "";
    private static String type1BlackRegex = "";
    private static String type2BlackRegex = "";
    /**
     * Stay null until their setters are called; init re-sends non-null values once the library is
     * loaded.
     */
    private static StGslbConfig gslbConfig = null;
    private static StHttpDnsConfig httpDnsConfig = null;
    private static final Object delegateLock = new Object();
    /**
     * Forwards to native code only when the network type changed; init registers it before
     * TitanLogic.init.
     */
    private static ConnectionReceiver.NetworkChangeListener connectionListener = new ConnectionReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean networkTypeChanged) {
            if (networkTypeChanged) {
                TitanLogic.onNetWorkChangeForNova();
            }
        }
    };

    /**
     * Returns null when no class is set or when instantiation throws; the throwable is logged, not
     * rethrown.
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
     * Caches a created delegate. If creation fails, delegate stays null, so each later call tries
     * reflection again and then returns defaultDelegate, which may also be null.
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

    /**
     * Returns true when Nova is or becomes initialized, and false when the library cannot be
     * loaded or no delegate exists; both failures leave initialized false, so a later call tries
     * again.
     */
    public static boolean init() {
        if (!initialized) {
            SystemClock.elapsedRealtime();
            // Loads the library only if it is not already loaded; this runs before taking the
            // lock.
            if (!NativeEnvironmentChecker.isSoLoaded() && !NativeEnvironmentChecker.loadSo()) {
                Logger2.error("NovaWrapper", "loadLibraryForNova fail return");
                return false;
            }
            synchronized (initLock) {
                SystemClock.elapsedRealtime();
                NovaDelegate currentDelegate = getDelegate();
                if (currentDelegate == null) {
                    Logger2.error("NovaWrapper", "must setNovaDelegateImpCls before Init");
                    return false;
                } else if (!initialized) {
                    // Collects tab-separated step timings, logged once after success.
                    StringBuilder sb = new StringBuilder();
                    long xlogStart = SystemClock.elapsedRealtime();
                    // Passes 0 for a debug build and 2 otherwise.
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
                    ConnectionReceiver.getsIntance().registerNetworkListener(currentDelegate.getApplicationContext(), connectionListener);
                    TitanLogic.init(currentDelegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                    // Runs after TitanLogic.init so the replayed setters reach native code; the
                    // delegate's default shard info set next then replaces any replayed one.
                    applyPendingConfig();
                    StShardInfo currentDefaultStShardInfo = currentDelegate.getCurrentDefaultStShardInfo();
                    StNovaSetupConfig novaConfig = currentDelegate.getNovaConfig();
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
                    // Calling the setter again stores the same value and now forwards it, since
                    // the library is loaded.
                    if (gslbConfig != null) {
                        setGslbConfig(gslbConfig);
                    }
                    if (httpDnsConfig != null) {
                        setHttpDnsConfig(httpDnsConfig);
                    }
                    // Set only after every step, so a thread waiting on initLock then takes the
                    // branch that returns true.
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
     * Stores the value even when the library is not loaded, so applyPendingConfig can replay it;
     * native code receives true only for 1.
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
     * Unlike the other setters, does not log when the library is not loaded.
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
     * Replays each stored value through its own setter, which writes the same field back and
     * forwards it if the library is loaded; init calls it right after TitanLogic.init.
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
        // Both regexes of a type are replayed together, even when only one of them is non-empty.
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
     * Returns at once if already initialized; otherwise runs init and logs the scene name, elapsed
     * milliseconds and result.
     */
    private static boolean forceInit(String scene) {
        if (isInitialized()) {
            return true;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean init = init();
        Logger2.warn("NovaWrapper", "scene:" + scene + " forceInit Nova cost:" + (SystemClock.elapsedRealtime() - elapsedRealtime) + " suc:" + init);
        return init;
    }

    public static StHostRedirectInfo getGslbRedirectInfo(boolean needForceInit, String host, String uid, String email, String province, List<String> idcList, int isp, boolean askServerDns) {
        // When needForceInit is false the flag counts as success, so the result is never marked
        // below; the native lookup runs whatever the outcome.
        boolean forceInit = needForceInit ? forceInit("GetGslbRedirectInfo") : true;
        StHostRedirectInfo gslbRedirectInfo = TitanLogic.getGslbRedirectInfo(host, uid, email, province, idcList, isp, askServerDns);
        // Marks results obtained while the forced initialization failed
        if (needForceInit && !forceInit && gslbRedirectInfo != null) {
            gslbRedirectInfo.gslbcache = -3;
        }
        return gslbRedirectInfo;
    }

    public static StHostByNameFromNovaResult getHostByNameFromNova(boolean needForceInit, String host, String uid, String email, String province, List<String> idcList, int isp, boolean askServerDns, boolean httpDnsAskSameNetType, int httpDnsWaitMillsec, int ipFormat, boolean isIpv6First, int backIpStackType, int ipStackType, boolean httpdnsAddNetworkType, boolean httpDnsFallback10, boolean needHttpdns, int httpDnsSpliceType, int extraOption) {
        boolean forceInit = needForceInit ? forceInit("StHostByNameFromNovaResult") : true;
        // province and idcList are logged under the labels sharBizUnit and preloadBizList.
        Logger2.debug("NovaWrapper", "GetHostByNameFromNova host:%s ,sharBizUnit:%s ,preloadBizList:%s", host, province, idcList);
        StHostByNameFromNovaResult hostByNameFromNova = TitanLogic.getHostByNameFromNova(host, uid, email, province, idcList, isp, askServerDns, httpDnsAskSameNetType, httpDnsWaitMillsec, ipFormat, isIpv6First, backIpStackType, ipStackType, httpdnsAddNetworkType, httpDnsFallback10, needHttpdns, httpDnsSpliceType, extraOption);
        // Same marking as in getGslbRedirectInfo, plus a warning log.
        if (needForceInit && !forceInit && hostByNameFromNova != null) {
            hostByNameFromNova.gslbcache = -3;
            Logger2.warn("NovaWrapper", "StHostByNameFromNovaResult forceInitNova fail");
        }
        return hostByNameFromNova;
    }

    /**
     * Type 1 fills the type-1 fields and any other value fills the type-2 fields, while native
     * code receives the type exactly as passed.
     */
    public static void setSupplementaryRegex(int type, String whiteRegex, String blackRegex) {
        if (type == 1) {
            type1WhiteRegex = whiteRegex;
            type1BlackRegex = blackRegex;
        } else {
            type2WhiteRegex = whiteRegex;
            type2BlackRegex = blackRegex;
        }
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setHostFilter(type, whiteRegex, blackRegex);
            return;
        }
        Logger2.info("NovaWrapper", "so not load type:%d, whiteRegex:%s ,blackRegex:%s", Integer.valueOf(type), whiteRegex, blackRegex);
    }

    /**
     * Stored so init can re-send it; applied to native code now only if the library is loaded.
     */
    public static void setHttpDnsConfig(StHttpDnsConfig stHttpDnsConfig) {
        httpDnsConfig = stHttpDnsConfig;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setHttpDnsConfig(stHttpDnsConfig);
        } else {
            Logger2.info("NovaWrapper", "so not load SetHttpDnsConfig:%s", stHttpDnsConfig);
        }
    }

    /**
     * Same store-then-forward pattern as setHttpDnsConfig, for the GSLB config.
     */
    public static void setGslbConfig(StGslbConfig stGslbConfig) {
        gslbConfig = stGslbConfig;
        if (NativeEnvironmentChecker.isSoLoaded()) {
            TitanLogic.setGslbConfig(stGslbConfig);
        } else {
            Logger2.info("NovaWrapper", "so not load SetGslbConfig:%s", stGslbConfig);
        }
    }
}
