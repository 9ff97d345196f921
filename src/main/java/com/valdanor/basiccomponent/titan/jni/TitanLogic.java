/*
 * Forwards app lifecycle, connection, DNS, shard and configuration events to static Java2C entry
 * points, and turns the JSON strings some of them return into result objects. Almost every method
 * first checks TitanSoLoader.isSoLoaded(). When that is false it returns a neutral value (nothing,
 * false, 0, -1, null or ""); otherwise it calls the matching Java2C method. Any Throwable is
 * logged and summarised as a method/exceptionStr map for logDataMap, so callers normally see no
 * exception; start's init check is the one that throws. Shared static state covers the init flag,
 * the PULL_LIVE flag cleared by onForeground, the last default shard, and the one-shot flags for
 * native xlog registration and loadRemoteConfigs, which also registers listeners that push later
 * changes down.
 */
package com.valdanor.basiccomponent.titan.jni;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.WakelockConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.AllRedirectInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostResolveResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.basiccomponent.titan.loader.TitanSoLoader;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.ab.api.ExpChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.Reporter;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TitanLogic {
    private final static String TAG = "TitanLogic";
    /**
     * Set by init and read by start; volatile so a start on another thread sees the write made by
     * init.
     */
    private static volatile boolean initialized = false;
    /**
     * One-shot flag for registerNativeXlog. It is read outside the lock and read again under
     * xlogLock, and it only becomes true after the Java2C registration call returns normally.
     */
    private static boolean nativeXlogRegistered = false;
    /**
     * Host passed as the last argument to ReportAppEvent and ConfirmPush, together with a false
     * flag. It stays empty until some caller assigns it.
     */
    public static String MAIN_LONG_LINK_HOST = "";
    public static String MULTICAST_LONG_LINK_HOST = "";
    /**
     * Passed through to Java2C.Start. onForeground(true) resets it to false, so a start issued
     * after the app comes to the foreground passes false.
     */
    public static boolean PULL_LIVE;
    /**
     * Event id under which onNetWorkChanged reports its netIdChange/soLoadSucc map through
     * Reporter.
     */
    private static final int TITAN_REPORT_ID = 10747;
    public static final int
            MAIN_LONG_LINK_TYPE = 1,
            MULTICAST_LONG_LINK_TYPE = 2,
            IDC_LONG_LINK_TYPE = 3;
    /**
     * Monitor used only by registerNativeXlog's double-checked block.
     */
    private final static Object xlogLock = new Object();
    /**
     * Last shard that onDefaultShardInfoChange forwarded. An equal incoming shard is dropped, so
     * the same key/value pair is not sent twice in a row.
     */
    private static StShardInfo defaultShardInfo;
    private static TitanAppInfo appInfo;

    public static final class TLonglinkTaskSendState {
        public final static int kTaskNotSure = 0, kTaskNotGlb = 1, kTaskReachGlb = 2;
    }

    public static final class TitanExtensionHandlerType {

        public final static int KTitanEhDefalult = 0,//默认类
                KTitanEhClientIpInfo = 1,//客户获取ip信息标志
                KTitanEhCustomHeader = 2;//自定义header
    }

    /**
     * Integer codes 0 to 3 for IP stack kinds. checkLocalIpStack falls back to 0 (UNKNOW) when it
     * cannot ask Java2C.
     */
    public static final class IPStackType {
        public static final int UNKNOW = 0, IPV4 = 1, IPV6 = 2, IPV6AndIPV4 = 3;
    }


    /**
     * Shared tail of every catch block. It writes the method/exceptionStr map to the error log and
     * tolerates a null map by printing "null"; nothing is reported beyond the log.
     */
    private static void logDataMap(Map<String, String> dataMap) {
        Logger.error(TAG, "dataMap:%s", dataMap == null ? "null" : dataMap.toString());
    }

    /**
     * Reads the "titan.backgroundReconnectTimeout" configuration as JSON and returns its "timeout"
     * field. For example, {"timeout":30000} gives 30000. An empty value, a missing field or
     * malformed JSON all give 0, and parse errors are logged rather than thrown.
     */
    public static long getBackgroundReconnectTimeout() {
        String config = ConfigServiceProxy.getInstance().getConfiguration("titan.backgroundReconnectTimeout", "");
        Logger.info(TAG, "getBackgroundReconnectTimeout:config:%s", new Object[]{config});
        long timeout = 0L;
        try {
            if (!TextUtils.isEmpty(config)) {
                JSONObject jsonObject = new JSONObject(config);
                timeout = jsonObject.optLong("timeout", 0L);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "getBackgroundReconnectTimeout:e:%s", new Object[]{SafeUtils.getMessage(e)});
        }
        return timeout;
    }

    /**
     * Must run before start. It hands the context and handler to PlatformComm.init and only then
     * marks the class initialized, so if PlatformComm.init throws, start keeps refusing to run.
     */
    public static void init(Context context, Handler handler) {
        PlatformComm.init(context, handler);
        initialized = true;
    }

    /**
     * The init check sits outside the try block, so its IllegalStateException reaches the caller,
     * unlike every failure after it. If the library is not loaded, start only logs a warning and
     * returns.
     */
    public static void start(int aliveTime) {
        if (!initialized)
            throw new IllegalStateException("you should call TitanLogic.init before Start");
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.Start but so not load succ");
                return;
            }

            Logger.info(TAG, "Start  appId:%d", new Object[]{aliveTime});
            // The current wall-clock time is passed as the first Start argument.
            long tid = System.currentTimeMillis();
            // Asks the app's business delegate whether the system alarm should be used. This is
            // read at every start, not cached.
            boolean su = Titan.getAppDelegate().getBizFuncDelegate().needUseSysAlarm();

            // Passes the current PULL_LIVE value and the wakelock max-time map from
            // WakelockConfig. Both are read at call time, so changes made before start take
            // effect.
            Java2C.Start(tid, su, aliveTime, PULL_LIVE, WakelockConfig.getWakelockMaxtimeMap());

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.Start e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.Start");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Mirror of start without the init check. When the library is not loaded it only logs a
     * warning.
     */
    public static void stop() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.Stop but so not load succ");
                return;
            }

            Java2C.Stop();

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.Stop e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.Stop");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards an app event with the false flag and MAIN_LONG_LINK_HOST. If that host has not been
     * assigned yet, the empty string is passed.
     */
    public static void reportAppEvent(int aId, int eventCode, String jsonData) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.reportAppEvent but so not load succ");
                return;
            }

            Java2C.ReportAppEvent(aId, eventCode, jsonData, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.reportAppEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.reportAppEvent");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Acknowledges a push by seq, message id and receiver id over the main long-link host, using
     * the same false flag as reportAppEvent.
     */
    public static void confirmPush(int seq, String msgId, String rcvId) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.confirmPush but so not load succ");
                return;
            }
            Java2C.ConfirmPush(seq, msgId, rcvId, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.confirmPush e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.confirmPush");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Notifies Java2C that app info changed. No data is passed, so the receiving side must fetch
     * whatever it needs itself.
     */
    public static void onAppInfoChange() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnAppInfoChange but so not load succ");
                return;
            }

            Java2C.OnAppInfoChange();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnAppInfoChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnAppInfoChange");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Foreground transitions also clear PULL_LIVE; background transitions leave it unchanged. The
     * clear happens before the Java2C call, so it sticks even if that call throws.
     */
    public static void onForeground(boolean isForeground) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnForeground but so not load succ");
                return;
            }
            if (isForeground) {
                PULL_LIVE = false;
                Logger.info(TAG, "PULL_LIVE set false because of foreground true!");
            }
            Java2C.OnForeground(isForeground);

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnForeground e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnForeground");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the screen event flag unchanged. The parameter is named isForeground, but nothing
     * here touches PULL_LIVE.
     */
    public static void OnScreenEvent(boolean isForeground) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnScreenEvent but so not load succ");
                return;
            }

            Java2C.OnScreenEvent(isForeground);

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnScreenEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnScreenEvent");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Passes both power flags straight through; no filtering or change detection is done on this
     * side.
     */
    public static void updatePowerStatus(boolean isUsb, boolean isChange) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.UpdatePowerStatus but so not load succ");
                return;
            }
            Java2C.UpdatePowerStatus(isUsb, isChange);

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.UpdatePowerStatus e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdatePowerStatus");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the timeout in the unit the native side expects. getBackgroundReconnectTimeout is
     * one source of such a value, but this method does not read it itself.
     */
    public static void setBackgroundReconnectTimeout(long milsec) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetBackgroundReconnectTimeout but so not load succ");
                return;
            }

            Java2C.SetBackgroundReconnectTimeout(milsec);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetBackgroundReconnectTimeout e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetBackgroundReconnectTimeout");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Unlike the other wrappers, this one reports to Reporter under TITAN_REPORT_ID as well as
     * logging. The report map always carries netIdChange, plus soLoadSucc set to "false" on the
     * unloaded path and "true" otherwise.
     */
    public static void onNetWorkChanged(boolean isNetIdChange) {
        try {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("netIdChange", "" + isNetIdChange);
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnNetWorkChanged but so not load succ");
                dataMap.put("soLoadSucc", "false");
                Reporter.getInstance().report(TITAN_REPORT_ID, dataMap);
                return;
            }
            dataMap.put("soLoadSucc", "true");
            // The report for the loaded case is sent only after Java2C returns, so if the call
            // throws, the catch logs it and no report goes out.
            Java2C.OnNetWorkChanged(isNetIdChange);
            Reporter.getInstance().report(TITAN_REPORT_ID, dataMap);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnNetWorkChanged e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnNetWorkChanged");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * The load check here only logs; execution falls through to the Java2C call either way. A
     * failure from that call is absorbed by the catch block.
     */
    public static void makeSureLonglinkConnected(String host) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.MakeSureLonglinkConnected but so not load succ");
            }
            Java2C.MakeSureLonglinkConnected(host);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.MakeSureLonglinkConnected e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.MakeSureLonglinkConnected");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Returns the task id from Java2C, or -1 when the library is not loaded or the call throws.
     * Callers should treat -1 as "not started".
     */
    public static long startTitanTask(TitanUriRequest request, String failHost) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.StartTitanTask but so not load succ");
                return -1;
            }

            // Stamps the request's start time just before hand-off. A null request is still passed
            // to Java2C, just without a timestamp.
            if (request != null)
                request.startTs = System.currentTimeMillis();
            return Java2C.StartTitanTask(request, failHost);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.StartTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.StartTitanTask");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
            return -1;
        }
    }

    /**
     * Falls back to 0 both when the library is not loaded and when the call throws. The final
     * return after the catch provides the second case.
     */
    public static long getNextTaskId() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetNextTaskId but so not load succ");
                return 0;
            }

            return Java2C.GetNextTaskId();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetNextTaskId e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetNextTaskId");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return 0;
    }

    /**
     * As in makeSureLonglinkConnected, the load check only warns and the cancel call is attempted
     * regardless.
     */
    public static void cancelTitanTask(long taskId) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.CancelTitanTask but so not load succ");
            }

            Java2C.CancelTitanTask(taskId);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.CancelTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.CancelTitanTask");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * The load check only warns; the sync request, which may be null, is forwarded either way, and
     * any failure is caught.
     */
    public static void doTitanSync(TitanSyncRequest syncRequest) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.DoTitanSync but so not load succ");
            }

            Java2C.DoTitanSync(syncRequest);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.DoTitanSync e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.DoTitanSync");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * The load check only logs, then forwards the push-log switch.
     */
    public static void setPushLogOpen(boolean isEnable) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetPushLogOpen but so not load succ");
            }

            Java2C.SetPushLogOpen(isEnable);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetPushLogOpen e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetPushLogOpen");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * The load check only logs, then forwards the close-ping flag.
     */
    public static void setCloseSvrPing(boolean isClose) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetCloseSvrPing but so not load succ");
            }

            Java2C.SetCloseSvrPing(isClose);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetCloseSvrPing e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetCloseSvrPing");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Returns false when the library is not loaded or the query throws, so callers cannot tell
     * "not ready" from "could not ask".
     */
    public static boolean isSessionReady(String host, boolean isLongLink) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.IsSessionReady but so not load succ");
                return false;
            }

            return Java2C.IsSessionReady(host, isLongLink);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.IsSessionReady e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.IsSessionReady");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return false;
    }

    /**
     * Skips the load check and instead retries once on UnsatisfiedLinkError, the error raised when
     * a native method cannot be linked. A second failure, or any other Throwable, is only logged,
     * and no dataMap is built here.
     */
    public static void setNetworkConfig(NetworkConfig nc) {
        try {
            Java2C.SetNetworkConfig(nc);
        } catch (java.lang.UnsatisfiedLinkError ule) {
            Logger.warn(TAG, "SetNetworkConfig retry once, ule:%s", Log.getStackTraceString(ule));
            try {
                Java2C.SetNetworkConfig(nc);
            } catch (Throwable t) {
                Logger.error(TAG, "SetNetworkConfig retry once but failed, e:%s", Log.getStackTraceString(t));
            }
        } catch (Throwable e) {
            Logger.error(TAG, "SetNetworkConfig failed, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Registers native logging at most once per process. An early return on an unloaded library
     * leaves the flag false, so a later call after loading can still register.
     */
    public static void registerNativeXlog(String log_path, int max_log_level) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.RegisterNativeXlog but so not load succ");
                return;
            }
            // Double-checked: the outer test skips the lock once registration has succeeded, and
            // the inner test stops two racing callers from both registering.
            if (!nativeXlogRegistered) {
                synchronized (xlogLock) {
                    if (!nativeXlogRegistered) {
                        Java2C.RegisterNativeXlog(log_path, max_log_level);
                        // Set only after the call returns, so a thrown registration leaves the
                        // flag false and a later call retries.
                        nativeXlogRegistered = true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.RegisterNativeXlog e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.RegisterNativeXlog");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Returns the AB key list as a JSON string from Java2C, or null. loadRemoteConfigs parses it
     * to decide which AB flags to sync and watch.
     */
    public static String getAbTestKeyList() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetAbTestKeyList but so not load succ");
                return null;
            }

            return Java2C.GetAbTestKeyList();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetAbTestKeyList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return null;
    }

    /**
     * Second AB key list, read with AbTestManager.getBoolean in loadRemoteConfigs instead of
     * isFlowControl. It returns null on an unloaded library or a failure.
     */
    public static String getNewVersionAbTestKeyList() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetNewVersionAbTestKeyList but so not load succ");
                return null;
            }

            return Java2C.GetNewVersionAbTestKeyList();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetNewVersionAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetNewVersionAbTestKeyList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return null;
    }

    /**
     * Key list for plain configuration values. loadRemoteConfigs looks each key up in
     * ConfigServiceProxy; null means nothing to sync.
     */
    public static String getKVKeyList() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetKVKeyList but so not load succ");
                return null;
            }

            return Java2C.GetKVKeyList();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetKVKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetKVKeyList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return null;
    }

    /**
     * Sends several AB flags in one call. The needReconnet flag is forwarded unchanged;
     * loadRemoteConfigs passes false so its initial sync causes no reconnect.
     */
    public static void batchUpdateAbConfig(HashMap<String, Boolean> params, boolean needReconnet) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.BatchUpdateAbConfig but so not load succ");
                return;
            }

            // A null or empty map is skipped silently here, unlike the KV and experiment batch
            // methods, which log an error.
            if (null != params && params.size() > 0)
                Java2C.BatchUpdateAbConfig(params, needReconnet);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.BatchUpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.BatchUpdateAbConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Single-key AB update. The listeners registered in loadRemoteConfigs call this with the
     * freshly read value on every change.
     */
    public static void updateAbConfig(String key, boolean value) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.UpdateAbConfig but so not load succ");
                return;
            }

            Java2C.UpdateAbConfig(key, value);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.UpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdateAbConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Batch form of updateKVConfig. loadRemoteConfigs calls it even when no key produced a value,
     * which lands in the error-log branch below.
     */
    public static void batchUpdateKVConfig(HashMap<String, String> configMap, boolean needReconnet) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.BatchUpdateKVConfig but so not load succ");
                return;
            }
            // An empty map is logged as "configMaps is null" although it is not null. Both null
            // and empty are rejected before reaching Java2C.
            if (null != configMap && configMap.size() > 0)
                Java2C.BatchUpdateKVConfig(configMap, needReconnet);
            else
                Logger.error(TAG, "configMaps is null");
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.BatchUpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.BatchUpdateKVConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Single-key configuration update, called from ConfigChangeListener callbacks with the new
     * value as delivered.
     */
    public static void updateKVConfig(String key, String value) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.UpdateKVConfig but so not load succ");
                return;
            }

            Java2C.UpdateKVConfig(key, value);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.UpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdateKVConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Key list for experiment values. loadRemoteConfigs reads each key with AbTestManager.getValue
     * and syncs them as strings.
     */
    public static String getExpKeyList() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetExpKeyList but so not load succ");
                return null;
            }

            return Java2C.GetExpKeyList();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetExpKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetExpKeyList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return null;
    }

    /**
     * Single experiment update, called from the experiment listeners with
     * AbTestManager.getValue(key, "").
     */
    public static void updateExpConfig(String key, String value) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.UpdateExpConfig but so not load succ");
                return;
            }

            Java2C.UpdateExpConfig(key, value);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.UpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdateExpConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Batch experiment sync. A null or empty map is logged and not forwarded.
     */
    public static void batchUpdateExpConfig(HashMap<String, String> expMaps, boolean needReconnet) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.BatchUpdateExpConfig but so not load succ");
                return;
            }

            if (null != expMaps && expMaps.size() > 0)
                Java2C.BatchUpdateExpConfig(expMaps, needReconnet);
            else
                Logger.error(TAG, "expMaps is null");

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.BatchUpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.BatchUpdateExpConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    public static void setHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> heartbeatConfigMap) {
        // A null map returns before the try block, so not even the load warning is logged for it;
        // an empty map is still forwarded.
        if (null == heartbeatConfigMap)
            return;

        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHeartbeatInterval but so not load succ");
                return;
            }
            Logger.info(TAG, "SetHeartbeatInterval:%s", new Object[]{heartbeatConfigMap.toString()});
            Java2C.SetHeartbeatInterval(heartbeatConfigMap);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHeartbeatInterval e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHeartbeatInterval");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * No load check here. If the library is missing, the resulting Throwable is caught and logged
     * like any other failure.
     */
    public static void setIpv6First(boolean isIpv6First) {
        try {
            Java2C.SetIpv6First(isIpv6First);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.setIpv6First e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.setIpv6First");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Joins a multicast group for the given task id. The JSON payload is opaque to this class and
     * is forwarded as is.
     */
    public static void multicastEnterGroup(int taskId, String dataJson, boolean isTest) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.MulticastEnterGroup but so not load succ");
                return;
            }

            Java2C.MulticastEnterGroup(taskId, dataJson, isTest);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.MulticastEnterGroup e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.MulticastEnterGroup");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Counterpart of multicastEnterGroup, taking the same task id and JSON shape but without the
     * test flag.
     */
    public static void multicastLeaveGroup(int taskId, String dataJson) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.MulticastLeaveGroup but so not load succ");
                return;
            }

            Java2C.MulticastLeaveGroup(taskId, dataJson);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.MulticastLeaveGroup e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.MulticastLeaveGroup");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Feeds a raw sync response back to Java2C unchanged; the byte array is not inspected or
     * copied here.
     */
    public static void onMulticastSyncResp(byte[] resp) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnMulticastSyncResp but so not load succ");
                return;
            }

            Java2C.OnMulticastSyncResp(resp);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnMulticastSyncResp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnMulticastSyncResp");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the URL used for multicast HTTP sync; no validation is done on this side.
     */
    public static void setMulticastHttpSyncUrl(String url) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetMulticastHttpSyncUrl but so not load succ");
                return;
            }

            Java2C.SetMulticastHttpSyncUrl(url);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetMulticastHttpSyncUrl e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetMulticastHttpSyncUrl");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Notifies Java2C of a wake-up from suspend. There is no argument, and nothing is returned.
     */
    public static void onSuspendWake() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnSuspendWake but so not load succ");
                return;
            }

            Java2C.OnSuspendWake();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnSuspendWake e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnSuspendWake");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Passes the host with parallel port and IP arrays. Their lengths are not checked here.
     */
    public static void setHostIpConfig(String host, int[] ports, String[] ips, boolean isDebug) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostIpConfig but so not load succ");
                return;
            }

            Java2C.SetHostIpConfig(host, ports, ips, isDebug);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostIpConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Same shape as setHostIpConfig but routed to the debug-IP entry point.
     */
    public static void setHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isDebug) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostDebugIpConfig but so not load succ");
                return;
            }

            Java2C.SetHostDebugIpConfig(host, ports, ips, isDebug);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostDebugIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostDebugIpConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the flag that switches app-event invocation off or on.
     */
    public static void setCloseInvokeAppEvent(boolean isClose) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetCloseInvokeAppEvent but so not load succ");
                return;
            }

            Java2C.SetCloseInvokeAppEvent(isClose);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetCloseInvokeAppEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetCloseInvokeAppEvent");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Unlike the other key-list getters, this one falls back to "" rather than null on an unloaded
     * library or a failure.
     */
    public static String getDowngradeKeyList() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetDowngradeKeyList but so not load succ");
                return "";
            }

            return Java2C.GetDowngradeKeyList();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetDowngradeKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetDowngradeKeyList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return "";
    }

    /**
     * Synchronized so that two configs cannot interleave: each sends its session flag and then its
     * task arrays before the next begins. It catches Exception rather than Throwable, but both
     * helpers it calls catch Throwable themselves.
     */
    public synchronized static void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }
            Logger.info(TAG, "SetDowngradeConfig downgradeConfig:%s", downgradeConfig);
            // The load check runs before the null check, so a null config on an unloaded library
            // logs the load warning, not this return.
            if (downgradeConfig == null) return;

            // The session flag is sent first, even when the task map is null or empty and no
            // arrays follow.
            SetSessionDowngrade(downgradeConfig.isSessionDowngrade);

            if (downgradeConfig.taskDowngradeConfig != null && !downgradeConfig.taskDowngradeConfig.isEmpty()) {
                //将map转换为两个数组，再传给jni层

                List<String> keyList = new ArrayList();
                List<Boolean> valueList = new ArrayList();
                // Splits the map into parallel arrays, dropping entries whose key or value is
                // null. For example, {"a": true, "b": null} yields keys ["a"] and values [true].
                for (String key : downgradeConfig.taskDowngradeConfig.keySet()) {
                    Boolean value = downgradeConfig.taskDowngradeConfig.get(key);
                    if (key != null && value != null) {
                        keyList.add(key);
                        valueList.add(value);
                    }
                }
                // Both lists grow together, so their arrays have equal length. Unboxing in the
                // loop below cannot meet a null, because nulls were filtered above.
                String[] keyArray = keyList.toArray(new String[0]);
                Boolean[] valueArrayb = valueList.toArray(new Boolean[0]);
                if (keyArray != null && valueArrayb != null && keyArray.length == valueArrayb.length) {
                    // Java2C takes primitive booleans, so the boxed array is copied element by
                    // element.
                    boolean[] valueArray = new boolean[valueArrayb.length];
                    for (int i = 0; i < valueArrayb.length; i++) {
                        valueArray[i] = valueArrayb[i];
                    }
                    setDowngradeConfigArrays(keyArray, valueArray);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "SetDowngradeConfig e:%s", e);
        }

    }

    /**
     * Repeats the load check because it is a separate native hand-off, and logs both arrays before
     * sending them.
     */
    private static void setDowngradeConfigArrays(String[] keyArray, boolean[] valueArray) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }
            Logger.info(TAG, "SetDowngradeConfig keys:%s \n values:%s", Arrays.toString(keyArray), Arrays.toString(valueArray));
            Java2C.SetDowngradeConfig(keyArray, valueArray);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetDowngradeConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetDowngradeConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the session downgrade flag. SetDowngradeConfig calls this before sending its task
     * arrays, and it can also be called directly.
     */
    public static void SetSessionDowngrade(boolean isSessionDowngrade) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetSessionDowngrade but so not load succ");
                return;
            }

            Java2C.SetSessionDowngrade(isSessionDowngrade);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetSessionDowngrade e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetSessionDowngrade");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Returns an IPStackType code from Java2C, or 0 (UNKNOW) when the library is not loaded or the
     * call throws.
     */
    public static int checkLocalIpStack() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.CheckLocalIpStack but so not load succ");
                return 0;
            }
            return Java2C.CheckLocalIpStack();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.CheckLocalIpStack e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.CheckLocalIpStack");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return 0;
    }

    /**
     * Cancels a pending DNS lookup for the host. The host is logged first, so the attempt shows up
     * in the log even if the call fails.
     */
    public static void cancelDns(String host) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.CancelDns but so not load succ");
                return;
            }
            Logger.info(TAG, "CancelDns:%s", host);
            Java2C.CancelDns(host);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.CancelDns e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.CancelDns");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Blocking lookup whose timeout is passed through in milliseconds. The connection type is
     * logged under the ipStackType label. It returns "" when the library is not loaded or the call
     * throws, so an empty result does not tell those cases apart from "no address".
     */
    public static String getHostByName(String host, int connectionType, long timoutMillsec) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetHostByName but so not load succ");
                return "";
            }
            Logger.info(TAG, "hostName:%s,ipStackType:%d,timeoutMillsec:%d", host, connectionType, timoutMillsec);
            return Java2C.GetHostByName(host, connectionType, timoutMillsec);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetHostByName e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetHostByName");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return "";
    }


    /**
     * Clears the group list when given an empty array. A null array takes the else branch, logs
     * "null" via Arrays.toString, and is forwarded as null too, so both cases hand Java2C a null.
     */
    public static void setMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetMulticastGroupList but so not load succ");
                return;
            }
            if (multicastGroupInfos != null && multicastGroupInfos.length == 0) {
                Logger.info(TAG, "multicastGroupInfos:null");
                Java2C.SetMulticastGroupList(null);
            } else {

                Logger.info(TAG, "multicastGroupInfos:" + Arrays.toString(multicastGroupInfos));
                Java2C.SetMulticastGroupList(multicastGroupInfos);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetMulticastGroupList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetMulticastGroupList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }


    /**
     * Package-private: hands an HTTP response (request id, status, header string, body) back to
     * Java2C. Only the id and status are logged, never the body.
     */
    static void onHttpResponse(long reqId, int statusCode, String headers, byte[] content) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnHttpResponse but so not load succ");
                return;
            }
            Logger.info(TAG, "OnHttpResponse reqId:%d, statusCode:%d", reqId, statusCode);
            Java2C.OnHttpResponse(reqId, statusCode, headers, content);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnHttpResponse e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnHttpResponse");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Returns true only when the setup call completes without throwing, and false when the library
     * is missing or the call fails. Callers can use this to decide whether setup took effect.
     */
    public static boolean initNova(StNovaSetupConfig novaSetupConfig) {

        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.Init but so not load succ");
                return false;
            }

            Java2C.Init(novaSetupConfig);
            return true;
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.Init e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.Init");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return false;
    }

    /**
     * Forwards the release call. Nothing in this class resets its own flags here, so the xlog and
     * remote-config one-shot flags stay set.
     */
    public static void release() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.Release but so not load succ");
                return;
            }

            Java2C.Release();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.Release e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.Release");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * A null shardInfo throws NullPointerException on equals, and the catch below logs it via
     * PLog.e.
     */
    public static void onDefaultShardInfoChange(StShardInfo shardInfo) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnDefaultShardInfoChange but so not load succ");
                return;
            }


            // The equality test runs before the emptiness test, so an empty shard is compared but
            // never stored as the default.
            if (shardInfo.equals(defaultShardInfo)) {
                Logger.warn(TAG, "ignore this OnDefaultShardInfoChange:%s", defaultShardInfo);
                return;
            }
            // A shard with an empty key or a null value is dropped without logging and leaves
            // defaultShardInfo unchanged.
            if (TextUtils.isEmpty(shardInfo.shardKey) || shardInfo.shardValue == null) {
                return;
            }
            Logger.info(TAG, "OnDefaultShardInfoChange:shardInfo%s", shardInfo);
            // Stored before forwarding, so later identical shards are ignored from this point even
            // if the Java2C call below throws.
            defaultShardInfo = shardInfo;
            Java2C.OnDefaultShardInfoChange(shardInfo.shardKey, shardInfo.shardValue);

        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.OnDefaultShardInfoChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnDefaultShardInfoChange");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Forwards a whole shard list. A null list is dropped without a log line, while an empty array
     * is still forwarded.
     */
    public static void updateShardInfoList(StShardInfo[] shardInfos) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.UpdateShardInfoList but so not load succ");
                return;
            }


            if (shardInfos == null) {
                return;
            }
            Logger.info(TAG, "UpdateShardInfoList:%s", Arrays.toString(shardInfos));
            Java2C.UpdateShardInfoList(shardInfos);

        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.UpdateShardInfoList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdateShardInfoList");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the close switch and logs it. getCloseGslb reads the state back from Java2C;
     * nothing is cached here.
     */
    public static void setCloseGslb(boolean isCloseGslb) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetCloseGslb but so not load succ");
                return;
            }

            Logger.info(TAG, "SetCloseGslb:%s", isCloseGslb);
            Java2C.SetCloseGslb(isCloseGslb);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetCloseGslb");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Returns false for an unloaded library, and in that case skips the final log line; a thrown
     * query also yields false but still reaches that log.
     */
    public static boolean getCloseGslb() {
        boolean ret = false;
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetCloseGslb but so not load succ");
                return false;
            }

            ret = Java2C.GetCloseGslb();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetCloseGslb");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
            ret = false;
        }
        Logger.info(TAG, "GetCloseGslb:%s", ret);
        return ret;
    }

    /**
     * Nova-specific foreground notice, separate from onForeground; it does not touch PULL_LIVE.
     */
    public static void onForegroundForNova(boolean isForeground) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnForegroundForNova but so not load succ");
                return;
            }


            Logger.info(TAG, "OnForegroundForNova:%s", isForeground);
            Java2C.OnForegroundForNova(isForeground);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnForegroundForNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnForegroundForNova");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Replaces the IP list with the given array; null is logged as "null" and forwarded unchanged.
     */
    public static void setGslbIps(String[] ips) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetGslbIps but so not load succ");
                return;
            }


            Logger.info(TAG, "SetGslbIps:%s", Arrays.toString(ips));
            Java2C.SetGslbIps(ips);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetGslbIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetGslbIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Nova-specific network-change notice, separate from onNetWorkChanged; it sends no report.
     */
    public static void onNetWorkChangeForNova() {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnNetWorkChangeForNova but so not load succ");
                return;
            }

            Logger.info(TAG, "OnNetWorkChangeForNova");
            Java2C.OnNetWorkChangeForNova();
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnNetWorkChangeForNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnNetWorkChangeForNova");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the user-agent string as is and logs it in full.
     */
    public static void setUa(String ua) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetUa but so not load succ");
                return;
            }

            Logger.info(TAG, "SetUa:%s", ua);
            Java2C.SetUa(ua);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetUa e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetUa");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Encodes its failure states in gslbcache: -1 when the library is not loaded, and -2 when
     * NovaWrapper is not initialized. Unlike resolveHostByGslb, it still queries Java2C before the
     * Nova check and overwrites only gslbcache afterwards, keeping the parsed redirect and ext
     * map.
     */
    public static StHostRedirectInfo getGslbRedirectInfo(String longlinkHost, String uid, String email,
                                                         String province, List<String> idcList, int isp, boolean askServerDns) {
        StHostRedirectInfo stHostRedirectInfo = new StHostRedirectInfo();
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                stHostRedirectInfo.gslbcache = -1;
                return stHostRedirectInfo;
            }
            // Java2C returns JSON, which is parsed into a fresh StHostRedirectInfo rather than
            // merged into the default one created above.
            String resutlJson = Java2C.GetGslbRedirectInfo(longlinkHost, uid, email, province, idcList, isp, askServerDns);

            stHostRedirectInfo = parseHostRedirectInfo(resutlJson);

            //nova未初始化时将gslbcache置为-2
            if (!NovaWrapper.isInitialized()) {
                // parseHostRedirectInfo constructs its own object and returns it, so this branch
                // only creates one if that ever changes.
                if (stHostRedirectInfo == null) {
                    stHostRedirectInfo = new StHostRedirectInfo();
                }
                stHostRedirectInfo.gslbcache = -2;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetGslbRedirectInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetGslbRedirectInfo");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return stHostRedirectInfo;
    }

    /**
     * An empty string or malformed JSON yields an object with default fields. Missing numeric keys
     * become 0, a missing "redirect" becomes "", and extMap stays unset unless the JSON parsed.
     */
    private static StHostRedirectInfo parseHostRedirectInfo(String jsonStr) {
        StHostRedirectInfo stHostRedirectInfo = new StHostRedirectInfo();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                stHostRedirectInfo.redirect = jsonObject.optString("redirect", "");
                stHostRedirectInfo.gslbcache = jsonObject.optInt("gslbcache", 0);
                stHostRedirectInfo.httpdnscache = jsonObject.optInt("httpdnscache", 0);
                stHostRedirectInfo.uidstate = jsonObject.optInt("uidstate", 0);
                // ext_map values are read with optString, so nested objects or numbers arrive as
                // their string form. A missing ext_map gives an empty map rather than null.
                JSONObject jsonExtMap = jsonObject.optJSONObject("ext_map");
                Map<String, String> result = new HashMap<>();
                if (jsonExtMap != null) {
                    Iterator<String> keys = jsonExtMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            result.put(key, jsonExtMap.optString(key, ""));
                        }
                    }
                }
                stHostRedirectInfo.extMap = result;

            }
        } catch (Throwable e) {
            Logger.error(TAG, "parseStHostRedirectInfo:" + SafeUtils.getMessage(e));
        }
        return stHostRedirectInfo;
    }

    /**
     * Forwards the new id and logs it on both the unloaded and the loaded path, so the id is
     * visible in the log either way.
     */
    public static void onTitanIdChange(String newTitanId) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnTitanIdChange:%s but so not load succ", newTitanId);
                return;
            }

            Logger.info(TAG, "OnTitanIdChange:%s", newTitanId);
            Java2C.OnTitanIdChange(newTitanId);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnTitanIdChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnTitanIdChange");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * The emptiness check runs before the load check, so an empty or null IP is rejected even when
     * the library is missing.
     */
    public static void bannerUpdateIp(String ip, boolean needReconn) {
        try {
            if (TextUtils.isEmpty(ip)) {
                Logger.error(TAG, "BannerUpdateIp ip is null");
                return;
            }

            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.BannerUpdateIp:%s but so not load succ", ip);
                return;
            }

            Java2C.BannerUpdateIp(ip, needReconn);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.BannerUpdateIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.BannerUpdateIp");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Uses the same gslbcache codes as getGslbRedirectInfo (-1 when not loaded, -2 when Nova is
     * not initialized), but returns before calling Java2C when Nova is not initialized.
     */
    public static StHostResolveResult resolveHostByGslb(String longlinkHost, String uid, String email,
                                                        String province, List<String> idcList, int isp, boolean askServerDns,
                                                        int ipFormat, boolean needHttpdns) {
        StHostResolveResult stHostResolveResult = new StHostResolveResult();
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                stHostResolveResult.gslbcache = -1;
                return stHostResolveResult;
            }
            if (!NovaWrapper.isInitialized()) {
                stHostResolveResult.gslbcache = -2;
                return stHostResolveResult;
            }

            String jsonStr = Java2C.ResolveHostByGslb(longlinkHost, uid, email, province, idcList,
                    isp, askServerDns, ipFormat, needHttpdns);
            stHostResolveResult = parseHostResolveResult(jsonStr);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.ResolveHostByGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.ResolveHostByGslb");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return stHostResolveResult;
    }

    /**
     * Parses the resolve JSON. gslbcache, httpdnscache and uidstate default to 0 when absent, and
     * ipv4 and ipv6 are converted by OptNetUtils.toStringList from possibly missing arrays.
     */
    private static StHostResolveResult parseHostResolveResult(String jsonStr) {
        StHostResolveResult stHostResolveResult = new StHostResolveResult();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                stHostResolveResult.gslbcache = jsonObject.optInt("gslbcache", 0);
                stHostResolveResult.httpdnscache = jsonObject.optInt("httpdnscache", 0);
                stHostResolveResult.uidstate = jsonObject.optInt("uidstate", 0);
                JSONObject jsonExtMap = jsonObject.optJSONObject("ext_map");
                Map<String, String> result = new HashMap<>();
                if (jsonExtMap != null) {
                    Iterator<String> keys = jsonExtMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            result.put(key, jsonExtMap.optString(key, ""));
                        }
                    }
                }
                stHostResolveResult.extMap = result;

                // The ipv4 and ipv6 lists are kept separate, unlike the single ips list filled by
                // parseHostByNameFromNovaResult.
                stHostResolveResult.ipv4 = OptNetUtils.toStringList(jsonObject.optJSONArray("ipv4"));
                stHostResolveResult.ipv6 = OptNetUtils.toStringList(jsonObject.optJSONArray("ipv6"));

            }
        } catch (Throwable e) {
            Logger.error(TAG, "parseStHostResolveResult:" + SafeUtils.getMessage(e));
        }

        return stHostResolveResult;
    }

    /**
     * Collects every lookup option into one Java2C call and parses the JSON result. The -1 and -2
     * gslbcache codes mean the same as in resolveHostByGslb, and the Nova check again comes before
     * the call.
     */
    public static StHostByNameFromNovaResult getHostByNameFromNova(String longlinkHost, String uid, String email,
                                                                   String province, List<String> idcList, int isp, boolean askServerDns,
                                                                   boolean httpDnsAskSameNetType, int httpDnsWaitMillsec, int ipFormat,
                                                                   boolean isIpv6First, int backIpStackType, int ipStackType, boolean httpdnsAddNetworkType,
                                                                   boolean httpDnsFallback10, boolean needHttpdns, int httpDnsSpliceType, int extraOption) {
        StHostByNameFromNovaResult stHostByNameFromNovaResult = new StHostByNameFromNovaResult();
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                stHostByNameFromNovaResult.gslbcache = -1;
                return stHostByNameFromNovaResult;
            }
            if (!NovaWrapper.isInitialized()) {
                stHostByNameFromNovaResult.gslbcache = -2;
                return stHostByNameFromNovaResult;
            }
            String jsonStr = Java2C.GetHostByNameFromNova(longlinkHost, uid, email, province, idcList,
                    isp, askServerDns, httpDnsAskSameNetType, httpDnsWaitMillsec, ipFormat, isIpv6First,
                    backIpStackType, ipStackType, httpdnsAddNetworkType, httpDnsFallback10, needHttpdns, httpDnsSpliceType,
                    extraOption);
            stHostByNameFromNovaResult = parseHostByNameFromNovaResult(jsonStr);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetHostByNameFromNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetHostByNameFromNova");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return stHostByNameFromNovaResult;
    }

    /**
     * Like the other parsers, it defaults absent integers to 0. It additionally reads "iptype" and
     * fills ips from a single "ips" array.
     */
    private static StHostByNameFromNovaResult parseHostByNameFromNovaResult(String jsonStr) {
        StHostByNameFromNovaResult stHostByNameFromNovaResult = new StHostByNameFromNovaResult();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                stHostByNameFromNovaResult.gslbcache = jsonObject.optInt("gslbcache", 0);
                stHostByNameFromNovaResult.httpdnscache = jsonObject.optInt("httpdnscache", 0);
                stHostByNameFromNovaResult.uidstate = jsonObject.optInt("uidstate", 0);
                stHostByNameFromNovaResult.iptype = jsonObject.optInt("iptype", 0);

                JSONObject jsonExtMap = jsonObject.optJSONObject("ext_map");
                Map<String, String> result = new HashMap<>();
                if (jsonExtMap != null) {
                    Iterator<String> keys = jsonExtMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            result.put(key, jsonExtMap.optString(key, ""));
                        }
                    }
                }
                stHostByNameFromNovaResult.extMap = result;
                // The redirect field is filled from the "cname" key here, not from "redirect" as
                // in parseHostRedirectInfo.
                stHostByNameFromNovaResult.redirect = jsonObject.optString("cname", "");
                stHostByNameFromNovaResult.ips = OptNetUtils.toStringList(jsonObject.optJSONArray("ips"));

            }
        } catch (Throwable e) {
            Logger.error(TAG, "parseStHostByNameFromNovaResult:" + SafeUtils.getMessage(e));
        }

        return stHostByNameFromNovaResult;
    }

    /**
     * Returns null when the library is not loaded, Nova is not initialized, or the call or parse
     * throws. Otherwise it returns whatever JSONFormatUtils.fromJson2List builds from the returned
     * JSON.
     */
    public static List<AllRedirectInfoItem> getAllBizRedirectInfo(String longlinkHost, String uid, String email,
                                                                  String province, List<String> idcList, int isp, boolean askServerDns) {
        String jsonString = "";
        List<AllRedirectInfoItem> result = null;
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.GetHostByNameFromNova but so not load succ");
                return null;
            }
            if (!NovaWrapper.isInitialized()) {
                Logger.warn(TAG, "GetAllBizRedirectInfo nova not init!");
                return null;
            }

            Logger.info(TAG, "GetAllBizRedirectInfo:origin:%s,shardKey:%s,shardValue:%s,shardBizUnit:%s,preloadBizList:%s ," +
                            "syncTime:%d allowExpired:%s",
                    longlinkHost, uid, email, province, idcList, isp, askServerDns);

            // jsonString is kept in a variable outside the try block, so the closing log can show
            // the raw text next to the parsed list, including when parsing failed.
            jsonString = Java2C.GetAllBizRedirectInfo(longlinkHost, uid, email, province, idcList, isp, askServerDns);
            result = JSONFormatUtils.fromJson2List(jsonString, AllRedirectInfoItem.class);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.GetAllBizRedirectInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.GetAllBizRedirectInfo");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        // Reached after success or a caught failure, but not after the two early returns, so those
        // cases never log a result.
        Logger.info(TAG, "GetAllBizRedirectInfo result:%s,originReslut:%s", result, jsonString);
        return result;

    }

    /**
     * Logs and forwards five parallel arrays in one call. Their lengths are not checked here.
     */
    public static void setHostConfig(String[] longlinkHost, int[] ports, String[] backupIps, String[] debugIps, int[] debugPorts) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostConfig but so not load succ");
                return;
            }


            Logger.info(TAG, "SetHostConfig:host:%s ,ports:%s backupIps:%s debugIps:%s, debugPorts:%s",
                    Arrays.toString(longlinkHost), Arrays.toString(ports),
                    Arrays.toString(backupIps),
                    Arrays.toString(debugIps),
                    Arrays.toString(debugPorts));
            Java2C.SetHostConfig(longlinkHost, ports, backupIps, debugIps, debugPorts);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Port-only variant of setHostConfig, with parallel host and port arrays.
     */
    public static void setHostPort(String[] host, int[] port) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostPort but so not load succ");
                return;
            }


            Logger.info(TAG, "SetHostPort:hosts:%s ,ports:%s", Arrays.toString(host), Arrays.toString(port));
            Java2C.SetHostPort(host, port);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostPort e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostPort");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Debug-IP variant taking parallel host, IP and port arrays.
     */
    public static void setHostDebugIp(String[] host, String[] debugIp, int[] port) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostDebugIp but so not load succ");
                return;
            }

            Logger.info(TAG, "SetHostDebugIp:hosts:%s,debugIps:%s ports:%s", Arrays.toString(host), Arrays.toString(debugIp), Arrays.toString(port));
            Java2C.SetHostDebugIp(host, debugIp, port);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostDebugIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostDebugIp");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Backup-IP variant taking parallel host and IP arrays.
     */
    public static void setHostBackupIps(String[] host, String[] backUpIps) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostBackupIps but so not load succ");
                return;
            }
            Logger.info(TAG, "SetHostBackupIps:hosts:%s ,backupIps:%s", Arrays.toString(host), Arrays.toString(backUpIps));
            Java2C.SetHostBackupIps(host, backUpIps);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostBackupIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostBackupIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards a blocked-IP list for one host; clearBlackIps removes it again by host.
     */
    public static void setBlackIps(String host, String[] ips) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetBlackIps but so not load succ");
                return;
            }


            Logger.info(TAG, "SetBlackIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetBlackIps(host, ips);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetBlackIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Clears the blocked IPs for the host set by setBlackIps.
     */
    public static void clearBlackIps(String host) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.ClearBlackIps but so not load succ");
                return;
            }


            Logger.info(TAG, "ClearBlackIps:host:%s", host);
            Java2C.ClearBlackIps(host);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.ClearBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.ClearBlackIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards an allowed-IP list for one host; clearWhiteIps removes it again by host.
     */
    public static void setWhiteIps(String host, String[] ips) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetWhiteIps but so not load succ");
                return;
            }


            Logger.info(TAG, "SetWhiteIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetWhiteIps(host, ips);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetWhiteIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Clears the allowed IPs for the host set by setWhiteIps.
     */
    public static void clearWhiteIps(String host) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.ClearWhiteIps but so not load succ");
                return;
            }


            Logger.info(TAG, "ClearWhiteIps:host:%s", host);
            Java2C.ClearWhiteIps(host);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.ClearWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.ClearWhiteIps");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Single-host CNAME change; the needReconnet flag decides whether Java2C is asked to
     * reconnect.
     */
    public static void onHostCnameChange(String host, String cnameurl, boolean needReconnet) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnHostCnameChange but so not load succ");
                return;
            }
            Logger.info(TAG, "OnHostCnameChange:origin:%s cname:%s ,needRecon:%s", host, cnameurl, needReconnet);
            Java2C.OnHostCnameChange(host, cnameurl, needReconnet);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnHostCnameChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnHostCnameChange");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Batch form of onHostCnameChange. A null or empty map is logged as an error and not
     * forwarded.
     */
    public static void onHostCnameMapChange(HashMap<String, String> map, boolean needReconnet) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.OnHostCnameMapChange but so not load succ");
                return;
            }
            if (null != map && map.size() > 0) {
                Logger.info(TAG, "OnHostCnameMapChange:maps:%s,needRecon:%s", map, needReconnet);
                Java2C.OnHostCnameMapChange(map, needReconnet);
            } else {
                Logger.error(TAG, "OnHostCnameMapChange:map is null");
            }

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.OnHostCnameMapChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.OnHostCnameMapChange");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the force-IPv6 switch; the log label says "maps" but only the flag is printed.
     */
    public static void setForceIpv6(boolean forceIpv6) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetForceIpv6 but so not load succ");
                return;
            }
            Logger.info(TAG, "SetForceIpv6:maps:%s", forceIpv6);
            Java2C.SetForceIpv6(forceIpv6);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetForceIpv6 e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetForceIpv6");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }


    /**
     * Forwards a map of shard infos in one call. A null map is logged and dropped, while an empty
     * map is forwarded.
     */
    public static void batchRefreshGslb(HashMap<String, StShardInfo> shardInfos) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.BatchRefreshGslb but so not load succ");
                return;
            }


            if (shardInfos == null) {
                Logger.info(TAG, "BatchRefreshGslb map is null");
                return;
            }
            Java2C.BatchRefreshGslb(shardInfos);

        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.BatchRefreshGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.BatchRefreshGslb");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * No load check here: it asks the business delegate for the pre-link shards and leaves the
     * check to updatePreLinkInfoConfig. A null or empty array is only logged.
     */
    public static void refreshPreLinkInfo() {

        StPreLinkShardInfoItem[] stPreLinkShardInfoItems = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardInfo();

        if (stPreLinkShardInfoItems != null && stPreLinkShardInfoItems.length > 0) {
            boolean result = updatePreLinkInfoConfig(stPreLinkShardInfoItems);
            Logger.info(TAG, "onPreLinkInfoChange:result:%s,stPreLinkShardInfoItems:%s", result, Arrays.toString(stPreLinkShardInfoItems));
        } else {
            Logger.info(TAG, "onPreLinkInfoChange:result:null");
        }
    }

    /**
     * Returns true only when the array reached Java2C without throwing, and false for an unloaded
     * library, a null array or a failure; refreshPreLinkInfo logs this result.
     */
    private static boolean updatePreLinkInfoConfig(StPreLinkShardInfoItem[] stPreLinkShardInfoItems) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                PLog.w(TAG, "TitanLogic.UpdatePreLinkInfoConfig but so not load succ");
                return false;
            }
            Logger.info(TAG, "UpdatePreLinkInfoConfig:%s", Arrays.toString(stPreLinkShardInfoItems));

            if (stPreLinkShardInfoItems != null) {
                Java2C.UpdatePreLinkInfoConfig(stPreLinkShardInfoItems);
                return true;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.RefreshGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.RefreshGslb");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
        return false;
    }

    /**
     * Forwards the delay in milliseconds and the flag that stops the listener. A null shardKey is
     * logged and then skipped without error.
     */
    public static void manualDisconnect(String shardKey, int longlinkMillsec, boolean needStopListener) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                PLog.w(TAG, "TitanLogic.ManualDisconnect but so not load succ");
                return;
            }
            Logger.info(TAG, "ManualDisconnect:" + shardKey + "  delayMills:" + longlinkMillsec + "  disableReconn:" + needStopListener);
            if (null != shardKey) {
                Java2C.ManualDisconnect(shardKey, longlinkMillsec, needStopListener);
            }

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.ManualDisconnect e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.ManualDisconnect");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Forwards the HTTP DNS config object as is, after logging its string form.
     */
    public static void setHttpDnsConfig(StHttpDnsConfig stHttpDnsConfig) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHttpDnsConfig but so not load succ");
                return;
            }
            Logger.info(TAG, "SetHttpDnsConfig:%s", stHttpDnsConfig);
            Java2C.SetHttpDnsConfig(stHttpDnsConfig);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHttpDnsConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHttpDnsConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * Forwards the GSLB config object as is, after logging its string form.
     */
    public static void setGslbConfig(StGslbConfig config) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetGslbConfig but so not load succ");
                return;
            }
            Logger.info(TAG, "SetGslbConfig:%s", config);
            Java2C.SetGslbConfig(config);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetGslbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetGslbConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * No load check here; if the library is missing, the Throwable is caught below. The three
     * configs are logged by string concatenation, so null ones print as "null".
     */
    public static void updateBannerConfig(StBannerConfig ipConfig, StBannerConfig portConfig, StBannerConfig hostConfig) {
        try {
            Logger.info(TAG, "TitanLogic.UpdateBannerConfig:ip:" + ipConfig + " port:" + portConfig + " host:" + hostConfig);
            Java2C.UpdateBannerConfig(ipConfig, portConfig, hostConfig);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.UpdateBannerConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.UpdateBannerConfig");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }

    }

    /**
     * Forwards the numeric log level to Java2C; this does not change the Logger level used by this
     * class.
     */
    public static void setTitanLogLevel(int level) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetTitanLogLevel but so not load succ");
                return;
            }
            Logger.info(TAG, "SetTitanLogLevel:%d", level);
            Java2C.SetTitanLogLevel(level);
        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetTitanLogLevel e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetTitanLogLevel");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }

    /**
     * One-shot flag for loadRemoteConfigs, written only under configLock.
     */
    private static boolean configsLoaded = false;
    private static final Object configLock = new Object();

    //把native层需要的ab、配置和实验值同步下去，并注册变更监听，只执行一次
    public static void loadRemoteConfigs() {
        // Double-checked like registerNativeXlog. The flag is set at the end however the lists
        // turned out, so if the library was not loaded, the getters return null, each section only
        // logs, and later calls do nothing.
        if (!configsLoaded) {
            synchronized (configLock) {
                long startTs = SystemClock.elapsedRealtime();
                if (!configsLoaded) {
                    // The four sections run in a fixed order (AB, new AB, KV config, experiment).
                    // Each one parses a key list from Java2C, pushes the current values with
                    // needReconnect false, and then registers one listener per non-empty key.
                    String abKeyJson = TitanLogic.getAbTestKeyList();
                    if (!TextUtils.isEmpty(abKeyJson)) {
                        // OptNetUtils.parseStringList turns the JSON string into keys. Empty keys
                        // are skipped at every step, so a parsed list [k1, ""] syncs and watches
                        // only k1.
                        List<String> abListKeys = OptNetUtils.parseStringList(abKeyJson);
                        if (null != abListKeys && SafeUtils.size(abListKeys) > 0) {
                            HashMap<String, Boolean> abMap = new HashMap<>();
                            for (int i = 0; i < SafeUtils.size(abListKeys); i++) {
                                String key = SafeUtils.get(abListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Older AB keys are read with isFlowControl, defaulting to
                                    // false.
                                    SafeUtils.put(abMap, key, AbTestManager.getAbTest().isFlowControl(key, false));
                                }
                            }
                            // The initial values are sent before any listener is registered.
                            TitanLogic.batchUpdateAbConfig(abMap, false);
                            for (int i = 0; i < SafeUtils.size(abListKeys); i++) {
                                final String key = SafeUtils.get(abListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Each listener captures its own final key, re-reads the flag
                                    // when it fires and sends only that key through
                                    // updateAbConfig.
                                    AbTestManager.getAbTest().staticRegisterABChangeListener(key, false, new AbChangeListener() {
                                        @Override
                                        public void onAbChanged() {
                                            boolean vaule = AbTestManager.getAbTest().isFlowControl(key, false);
                                            TitanLogic.updateAbConfig(key, vaule);
                                            Logger.info(TAG, "upDateAb:key:" + key + "\t value:" + vaule);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.info(TAG, "abListKeys is null ");

                    }
                    String abExpKeyJsonStr = TitanLogic.getNewVersionAbTestKeyList();
                    if (!TextUtils.isEmpty(abExpKeyJsonStr)) {
                        List<String> abListKeys = OptNetUtils.parseStringList(abExpKeyJsonStr);
                        if (null != abListKeys && SafeUtils.size(abListKeys) > 0) {
                            HashMap<String, Boolean> abMap = new HashMap<>();
                            for (int i = 0; i < SafeUtils.size(abListKeys); i++) {
                                final String key = SafeUtils.get(abListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // New-version AB keys are read with AbTestManager.getBoolean,
                                    // default false, but still travel through the same AB batch
                                    // and update calls as the older keys.
                                    SafeUtils.put(abMap, key, AbTestManager.getBoolean(key, false));
                                }
                            }
                            TitanLogic.batchUpdateAbConfig(abMap, false);
                            for (int i = 0; i < SafeUtils.size(abListKeys); i++) {
                                final String key = SafeUtils.get(abListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    AbTestManager.registerExpListener(key, false, new ExpChangeListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            boolean vaule = AbTestManager.getBoolean(key, false);
                                            TitanLogic.updateAbConfig(key, vaule);
                                            Logger.info(TAG, "upDateAb:key:" + key + "\t value:" + vaule);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.info(TAG, "abExpKeyListJsonStr is null ");

                    }

                    // Unlike the AB sections, an empty configMap is still passed on;
                    // batchUpdateKVConfig then logs and skips it.
                    String configListKeyJsonStr = TitanLogic.getKVKeyList();
                    if (!TextUtils.isEmpty(configListKeyJsonStr)) {
                        List<String> configListKeys = OptNetUtils.parseStringList(configListKeyJsonStr);
                        HashMap<String, String> configMap = new HashMap<>();
                        if (null != configListKeys && SafeUtils.size(configListKeys) > 0) {
                            for (int i = 0; i < SafeUtils.size(configListKeys); i++) {
                                String key = SafeUtils.get(configListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Missing configuration values are sent as "" rather than left
                                    // out, so every listed key reaches Java2C.
                                    SafeUtils.put(configMap, key, ConfigServiceProxy.getInstance().getConfiguration(key, ""));
                                }
                            }
                        }
                        TitanLogic.batchUpdateKVConfig(configMap, false);

                        if (null != configListKeys && SafeUtils.size(configListKeys) > 0) {
                            for (int i = 0; i < SafeUtils.size(configListKeys); i++) {
                                final String key = SafeUtils.get(configListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    ConfigServiceProxy.getInstance().registerListener(key, new ConfigChangeListener() {
                                        @Override
                                        public void onConfigChanged(String key, String preValue, String newValue) {
                                            // Uses the key and value delivered by the callback,
                                            // whose key parameter shadows the captured one; no
                                            // re-read is needed.
                                            TitanLogic.updateKVConfig(key, newValue);
                                            Logger.info(TAG, "key:" + key + "\t preValue:" + preValue + "\t curValue:" + newValue);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.info(TAG, "configListKeys is null");
                    }

                    // Experiment values are strings read with AbTestManager.getValue, default "",
                    // and go through the exp batch and update calls rather than the AB ones.
                    String expKeyListJsonStr = TitanLogic.getExpKeyList();

                    if (!TextUtils.isEmpty(expKeyListJsonStr)) {
                        List<String> expListKeys = OptNetUtils.parseStringList(expKeyListJsonStr);
                        HashMap<String, String> expMap = new HashMap<>();
                        if (null != expListKeys && SafeUtils.size(expListKeys) > 0) {
                            for (int i = 0; i < SafeUtils.size(expListKeys); i++) {
                                String key = SafeUtils.get(expListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // An absent experiment value is sent as "" rather than left
                                    // out of the map.
                                    SafeUtils.put(expMap, key, AbTestManager.getValue(key, ""));
                                }
                            }
                        }
                        TitanLogic.batchUpdateExpConfig(expMap, false);

                        if (null != expListKeys && SafeUtils.size(expListKeys) > 0) {
                            for (int i = 0; i < SafeUtils.size(expListKeys); i++) {
                                final String key = SafeUtils.get(expListKeys, i);
                                if (!TextUtils.isEmpty(key)) {
                                    AbTestManager.registerExpListener(key, false, new ExpChangeListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            String value = AbTestManager.getValue(key, "");
                                            TitanLogic.updateExpConfig(key, value);
                                            Logger.info(TAG, "UpdateExpConfig:key:" + key + " value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.info(TAG, "expKeyListJsonStr is empty");
                    }
                    // Set inside the lock after all four sections, so a concurrent caller waiting
                    // on configLock sees true and skips the work.
                    configsLoaded = true;
                }
            }
        }
    }

    /**
     * Forwards a filter type with white and black strings, which the log labels as regexes. No
     * pattern is compiled or checked on this side.
     */
    public static void setHostFilter(int type, String whiteList, String blackList) {
        try {
            if (!TitanSoLoader.isSoLoaded()) {
                Logger.warn(TAG, "TitanLogic.SetHostFilter but so not load succ");
                return;
            }

            Logger.info(TAG, "SetHostFilter:type:%s,whiteRegex:%s blackRegex:%s", type, whiteList, blackList);

            Java2C.SetHostFilter(type, whiteList, blackList);

        } catch (Throwable e) {
            Logger.error(TAG, "TitanLogic.SetHostFilter e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap();
            SafeUtils.put(dataMap, "method", "TitanLogic.SetHostFilter");
            SafeUtils.put(dataMap, "exceptionStr", Log.getStackTraceString(e));
            logDataMap(dataMap);
        }
    }
}
