/*
 * Static entry point to a long-link networking component. Init records the process and package
 * names, then picks a local service proxy when the process is named package plus ":" plus
 * featureProcName, and a remote proxy otherwise. It then stores the main and multicast long-link
 * hosts, initialises the API channel selector and the proxy, and instantiates push handler classes
 * declared through annotations for the current process. Most other methods either forward to that
 * proxy or call TitanLogic directly in the calling process. Custom headers that arrive before init
 * are buffered and flushed once init completes. startApi fails fast until init has run.
 */
package com.valdanor.basiccomponent.titan;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;
import com.valdanor.basiccomponent.titan.client.ITitanServiceProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceRemoteProxy;
import com.valdanor.basiccomponent.titan.customheader.CustomHeaderHandler;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderHandler;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.info.DeviceInfo;
import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.multiconnect.TitanMultiConnectStatusDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushBinaryHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.ITitanUnicastActionHandler;
import com.valdanor.basiccomponent.titan.push.InboxPushOld2NewCompat;
import com.valdanor.basiccomponent.titan.push.RemoteControlPushOld2NewCompat;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.UnicastActionProvider;
import com.valdanor.basiccomponent.titan.util.IpStackUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.titan_annotations.TitanPushHandlerCollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state, so every value set here is shared by all callers in one process; each
 * process that loads the class keeps its own copy.
 */
public class Titan {
    private static final String logTag = "Titan";
    /**
     * When true, onDeviceInfoChange is ignored unless oldDeviceInfoChangeLogicAb reads true.
     */
    private static boolean newStylePddidChange = false;

    /**
     * Assigned only in initInternal and null before that, in which case getServiceProxy builds a
     * fallback on every call.
     */
    private static ITitanServiceProxy serviceProxy;
    /**
     * Overwritten on each getServiceProxy call made while serviceProxy is still null.
     */
    private static ITitanServiceProxy fallbackServiceProxy;


    /**
     * Both fields start as placeholders and init replaces them only with non-null arguments; the
     * deprecated setters below accept null, which is why the getters check for it again.
     */
    private static ITitanReporter reporter = ITitanReporter.PLACEHOLDER_REPORTER;
    private static ITitanAppDelegate appDelegate = ITitanAppDelegate.PLACE_HOLDER;

    /**
     * This and the listeners below start as placeholders, and their setters ignore null, so their
     * getters never return null.
     */
    private static IScheduleInfoChangeListener scheduleInfoListener = IScheduleInfoChangeListener.PLACEHOLDER_SCHEDULEINFO_CHANGE;

    private static ITitanTokenErrorListener tokenErrorListener = ITitanTokenErrorListener.PLACEHOLDER;

    private static IExtensionInfoListener extensionInfoListener = IExtensionInfoListener.PLACEHOLDER_EXTENSION_INFO_LISTENER;

    /**
     * HTTP请求降级配置监听
     */
    private static ITitanDowngradeConfigListener downgradeConfigListener = ITitanDowngradeConfigListener.PLACEHOLDER_LISTENER;

    /**
     * Set true at the very end of initInternal and not reset anywhere in this class; it gates
     * startApi, custom header delivery and ManualDisconnect.
     */
    private static boolean initialized = false;
    private static Context applicationContext = null;

    /**
     * Buffers headers passed to onChangeCustomHeaders before init; for a repeated key, the later
     * value replaces the earlier one until supplementCustomHeaders flushes the whole buffer.
     */
    private static ConcurrentHashMap<String, String> pendingCustomHeaders = new ConcurrentHashMap();

    /**
     * When this flag reads true, onDeviceInfoChange keeps forwarding even after
     * setUseNewStyleforPddidChange(true).
     */
    private static final LazyAbFlag oldDeviceInfoChangeLogicAb = new LazyAbFlag("ab_force_use_old_device_info_change_logic_71500", false, true);

    public static final String AB_AIDL_CALLBACK_ASYNC = "ab_titan_aidl_callback_async_4690";

    // 连接状态: 未知
    public static final int LONGLINK_STATUS_UNKNOWN = -1;

    // 连接状态: 连接中
    public static final int LONGLINK_STATUS_CONNECTING = 3;

    // 连接状态: 已连接
    public static final int LONGLINK_STATUS_CONNECTED = 4;

    // 无连接
    public static final int LONGLINK_STATUS_NO_CONNECTED = 6;

    // session 状态
    public static final int LONGLINK_STATUS_SESSION_UNKNOW = 50;
    //  session 完成AuthCheck
    public static final int LONGLINK_STATUS_SESSION_DONE_AUTH = 52;
    //  session 未AuthCheck
    public static final int LONGLINK_STATUS_SESSION_DONE_NO_AUTH = 51;
    //  session 完成AuthCheck 并且 失败
    public static final int LONGLINK_STATUS_SESSION_FAIL_AUTH = 54;
    //  session 未AuthCheck 且 失败
    public static final int LONGLINK_STATUS_SESSION_FAIL_NO_AUTH = 53;

    public static final String LOCAL_IP_KEY = "localIp";
    public static final String LOCAL_PORT_KEY = "localPort";
    public static final String REMOTE_IP_KEY = "remoteIp";
    public static final String REMOTE_PORT_KEY = "remotePort";

    private static String packageName;
    private static String currentProcName;

    /**
     * Process-name suffix that marks the titan process; for a package "com.example" and the
     * default value, that process is "com.example:titan".
     */
    private static String featureProcName = "titan";

    /**
     * A null reporter or delegate keeps whatever value is already stored, which is the placeholder
     * on first use; context, configs and downgrade config go on to initInternal.
     */
    public static void init(final Context context,final TitanNetworkConfig configs,final TitanDowngradeConfig titanDowngradeConfig, final ITitanAppDelegate delegate, final ITitanReporter tReporter) {
        if (tReporter != null) {
            reporter = tReporter;
        } else {
            Logger2.warn(logTag, "init reporter is null");
        }

        if (delegate != null) {
            appDelegate = delegate;
        } else {
            Logger2.warn(logTag, "init delegate is null");
        }

        initInternal(context, configs, titanDowngradeConfig);
    }

    /**
     * Must run before init to affect which proxy is chosen, because initInternal and every later
     * isInTitanProcess call compare the process name against this value.
     */
    public static void setRunTitanFeatureProcName(String procName) {
        featureProcName = procName;
    }

    /**
     * Each step is timestamped into the shared init-detail model. A null context returns after
     * only the start timestamp, leaving serviceProxy unset and initialized false.
     */
    private static void initInternal(final Context context,final TitanNetworkConfig configs,final TitanDowngradeConfig titanDowngradeConfig) {
        TitanInitDetailModel detailModel = TitanInitDetailMonitor.getTitanInitDetailModel();
        detailModel.titanInitStartTs = SystemClock.elapsedRealtime();
        if (context == null) {
            Logger2.error(logTag, "init but context is null");
            return;
        }
        // These two names must be set before the process checks below; while either one is empty,
        // isInTitanProcess answers false and isInMainProcess answers true.
        currentProcName = ProcessNameUtil.currentProcessName();
        packageName = SafeCollections.getPackageName(context);

        applicationContext = context;


        // Inside the titan process the local proxy is used; every other process gets the remote
        // proxy.
        if (isInTitanProcess()) {
            Logger2.info(logTag, "titan process:%s init serviceProxy", currentProcName);
            serviceProxy = TitanServiceLocalProxy.getInstance();
        } else {
            Logger2.info(logTag, "other process:%s init serviceProxy", currentProcName);
            serviceProxy = TitanServiceRemoteProxy.getInstance();
        }

        // Entries of type 1 set the main long-link host and type 2 the multicast host; null
        // entries and other types are skipped, and if several entries share a type the last one
        // wins.
        if (configs != null && configs.hostNetConfigs != null && configs.hostNetConfigs.length > 0) {
            for (int i = 0; i < configs.hostNetConfigs.length; i++) {
                HostNetConfig hostNetConfig = configs.hostNetConfigs[i];
                if (hostNetConfig != null && hostNetConfig.type == 1) {
                    TitanLogic.MAIN_LONG_LINK_HOST = hostNetConfig.originHost;
                    Logger2.info(logTag, "mainTitanLinkHost:%s", TitanLogic.MAIN_LONG_LINK_HOST);
                } else if (hostNetConfig != null && hostNetConfig.type == 2) {
                    TitanLogic.MULTICAST_LONG_LINK_HOST = hostNetConfig.originHost;
                    Logger2.info(logTag, "multicastLongLinkHost:%s", TitanLogic.MULTICAST_LONG_LINK_HOST);
                }
            }
        }

        detailModel.apiNetChannelSelectorInitStartTs = SystemClock.elapsedRealtime();
        // A null longLinkEnableHosts array is passed on as null rather than as an empty list.
        ApiNetChannelSelector.getInstance().init(configs.longLinkEnableHosts == null ? null : Arrays.asList(configs.longLinkEnableHosts));
        detailModel.apiNetChannelSelectorInitEndTs = SystemClock.elapsedRealtime();

        // The main-process flag is given to the proxy before its init call.
        getServiceProxy().setIsMainProcess(Titan.isInMainProcess());
        getServiceProxy().init(context, configs,titanDowngradeConfig, currentProcName);

        detailModel.registerPushHandlerStartTs = SystemClock.elapsedRealtime();
        Logger2.info(logTag, TitanPushHandlerCollection.printDetail());
        // Each handler class with a non-empty biz-type set is registered at most once per process:
        // in the main process if it is marked for main, otherwise in the titan process if it is
        // marked for titan. In any other process, none is registered.
        List<String> handlers = TitanPushHandlerCollection.getTitanPushHandlerLists();
        if (handlers != null && !handlers.isEmpty()) {
            Iterator iterator = SafeCollections.iterator(handlers);
            while (iterator.hasNext()) {
                String handlerClass = (String) iterator.next();

                if (!TextUtils.isEmpty(handlerClass)) {
                    Set<Integer> bizTypes = TitanPushHandlerCollection.getBiztype(handlerClass);
                    if (bizTypes != null && bizTypes.size() > 0) {
                        if (isInMainProcess() && TitanPushHandlerCollection.registerInMainProc(handlerClass)) {
                            registerAnnotatedPushHandler(handlerClass, bizTypes, "main");
                        } else if (isInTitanProcess() && TitanPushHandlerCollection.registerInTitanProc(handlerClass)) {
                            registerAnnotatedPushHandler(handlerClass, bizTypes, "titan");
                        }
                    }
                }
            }
        }
        detailModel.registerPushHandlerEndTs = SystemClock.elapsedRealtime();
        // Set only after the handlers are registered and just before the flush, because
        // supplementCustomHeaders does nothing while initialized is false.
        initialized = true;
        supplementCustomHeaders();
        detailModel.titanInitEndTs = SystemClock.elapsedRealtime();
    }

    /**
     * Takes the same class lock as onChangeCustomHeaders. It copies the buffer and clears it, then
     * hands the copy to the proxy, so each buffered header is delivered once.
     */
    private static synchronized void supplementCustomHeaders() {
        if (initialized && pendingCustomHeaders.size() > 0) {
            Logger2.info(logTag, "doSupplementLogic");
            HashMap<String, String> customHeaders = new HashMap<>(pendingCustomHeaders);
            pendingCustomHeaders.clear();
            getServiceProxy().onChangeCustomHeaders(customHeaders);
        }
    }

    /**
     * Instantiates the class through its no-arg constructor and shares that one instance across
     * all of its biz types. The binary interface is checked first, so a class that implements both
     * interfaces is registered only as a binary handler. A null or -1 biz type is skipped, and any
     * Throwable from loading or construction is logged and swallowed.
     */
    private static void registerAnnotatedPushHandler(String handlerClass, Set<Integer> bizTypes, String where) {
        try {
            Object instance = Class.forName(handlerClass).newInstance();
            if (instance instanceof ITitanPushBinaryHandler) {
                for (Integer bizType : bizTypes) {
                    if (bizType != null && bizType.intValue() != -1) {
                        Logger2.info(logTag, "register bizType:%d ITitanPushBinaryHandler by annotations in %s", bizType, where);
                        registerTitanBinaryPushHandler(bizType, (ITitanPushBinaryHandler) instance);
                    } else {
                        Logger2.error(logTag, "class:%s bizType is UNKNOW", handlerClass);
                    }
                }

            } else if (instance instanceof ITitanPushHandler) {
                for (Integer bizType : bizTypes) {
                    if (bizType != null && bizType.intValue() != -1) {
                        Logger2.info(logTag, "register bizType:%d ITitanPushHandler by annotations in %s", bizType, where);
                        registerTitanPushHandler(bizType, (ITitanPushHandler) instance);
                    } else {
                        Logger2.error(logTag, "class:%s bizType is UNKNOW", handlerClass);
                    }
                }
            } else {
                Logger2.error(logTag, "class: %s why use TitanHandler Annotation?", handlerClass);
            }
        } catch (Throwable e) {
            Logger2.error(logTag, "reflect error %s , error:%s", handlerClass, SafeCollections.getMessage(e));
        }
    }

    public static void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener inPushMessageStatusListener) {
        getServiceProxy().setTitanPushMessageStatusListener(inPushMessageStatusListener);
    }

    /**
     * Same as the full overload with no extension headers and no request detail.
     */
    public static void startApi(TitanApiRequest request, TitanApiCallBack apiCallBack) {
        Titan.startApi(request, apiCallBack, null, null);
    }

    /**
     * Before init, the callback receives onFailure synchronously with a TitanHasNotInitException
     * and nothing is enqueued; with a null callback the request is silently dropped. After init,
     * the IPC-buffer choice is stored as the string "true" or "false" in the request detail before
     * the call is enqueued.
     */
    public static void startApi(TitanApiRequest request, TitanApiCallBack apiCallBack, Map<String, String> extensionHeaders, RequestDetail requestDetail) {
        if (!initialized) {
            if (apiCallBack != null) {
                if (requestDetail != null) {
                    requestDetail.failureTs = SystemClock.elapsedRealtime();
                }
                apiCallBack.onFailure(TitanApiCall.newCall(request), new TitanHasNotInitException("startApi but not init titan"));
            }
            return;
        }
        if (requestDetail != null) {
            SafeCollections.put(requestDetail.extraInfo, "isIPCBuffer", "" + request.isUseIPCBuffer());
        }
        TitanApiCall apiCall = TitanApiCall.newCallWithExtensionMaps(request, extensionHeaders, requestDetail);
        apiCall.enqueue(apiCallBack);
    }

    public static void setTitanLogLevel(int logLevel) {
        TitanLogic.setTitanLogLevel(logLevel);
    }

    @Deprecated
    public static void onDeviceInfoChange(DeviceInfo deviceInfo) {
        // The call is dropped only when the new style is enabled and the flag is false; in every
        // other case it is forwarded to onAppInfoChange.
        if (newStylePddidChange && !oldDeviceInfoChangeLogicAb.getFlag()) {
            Logger2.info(logTag, "useNewStyleforPddidChange ignore this call");
            return;
        }
        Titan.onAppInfoChange();
    }

    public static boolean isUseNewStyleforPddidChange() {
        return newStylePddidChange;
    }

    public static void setUseNewStyleforPddidChange(boolean enable) {
        newStylePddidChange = enable;
        Logger2.info(logTag, "setUseNewStyleforPddidChange:" + enable);
    }

    public static void onAppInfoChange() {
        getServiceProxy().onAppinfoChange();
    }

    public static void OnSuspendWake() {
        Logger2.info(logTag, "OnSuspendWake");
        getServiceProxy().OnSuspendWake();
    }

    /**
     * Builds a comma-joined payload of bizType, globalSequence, a literal 0, cgiPath and the
     * Base64 (no line wrap) of msg's default-charset bytes. For example, bizType 7, sequence "s1",
     * path "/a" and msg "hi" give "7,s1,0,/a,aGk=". A null msg leaves the last field empty.
     */
    public static void sendCommonTitanTaskWrapper(String cgiPath, String globalSequence, int bizType, String msg) {
        String payload = bizType + "," + globalSequence + "," + 0 + "," + cgiPath + ","
                + (msg != null ? Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP) : "");
        Logger2.info(logTag, "sendCommonTitanTaskWrapper bizType:%d, payload:%s", bizType, payload);
        if (getServiceProxy() != null) {
            getServiceProxy().reportAppEvent(ETitanAppEventType.kAppEventFloatWindow, bizType, payload);
        } else {
            Logger2.error(logTag, "Titan.getServiceProxy() is null");
        }
    }

    public static void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        getServiceProxy().registerConnectionStatusChangeListener(listener);
    }

    public static void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        getServiceProxy().unregisterConnectionStatusChangeListener(listener);
    }

    /**
     * Defaults to dispatching off the main thread; the returned id is what
     * unregisterTitanPushHandler expects.
     */
    public static int registerTitanPushHandler(int biztype, ITitanPushHandler handler) {
        return Titan.registerTitanPushHandler(biztype, handler, false);
    }

    /**
     * The returned id identifies this listener to unRegisterMultiConnectStatusListener for the
     * same connectType.
     */
    public static int registerMultiConnectStatusListener(int connectType, ITitanMultiConnectStatusListener linkStatusListener) {
        return TitanMultiConnectStatusDispatcher.registerListener(connectType, linkStatusListener);
    }

    public static void unRegisterMultiConnectStatusListener(int connectType, int listenerId) {
        TitanMultiConnectStatusDispatcher.unregisterListener(connectType, listenerId);
    }

    public static void unregisterAllMultiConnectStatusListener(int connectType) {
        TitanMultiConnectStatusDispatcher.unregisterAllListener(connectType);
    }

    /**
     * Uses a fixed config key; registerCustomHeaderHandlerV2 takes the key from the caller.
     */
    @Deprecated
    public static int registerCustomHeaderHandler(TitanCustomHeaderHandler customHeaderHandler) {
        return CustomHeaderHandler.registerHandler("PDD-CONFIG", customHeaderHandler);
    }

    public static int registerCustomHeaderHandlerV2(String configKey, TitanCustomHeaderHandler customHeaderHandler) {
        return CustomHeaderHandler.registerHandler(configKey, customHeaderHandler);
    }

    @Deprecated
    public static void unregisterCustomHeaderHandler(int handlerId) {
        CustomHeaderHandler.unregisterHandler("PDD-CONFIG", handlerId);
    }

    public static void unregisterCustomHeaderHandlerV2(String configKey, int handlerId) {
        CustomHeaderHandler.unregisterHandler(configKey, handlerId);
    }

    /**
     * After init the map goes straight to the proxy and is not merged with anything buffered.
     * Before init it is merged into the pending buffer. If that putAll throws, for example because
     * ConcurrentHashMap rejects a null key or value, the catch clears every buffered header, not
     * only the new ones.
     */
    public static synchronized void onChangeCustomHeaders(HashMap<String, String> customHeaders) {
        if (initialized) {
            getServiceProxy().onChangeCustomHeaders(customHeaders);
            Logger2.info(logTag, "onChangeConfigHeaders:hasInit:%s", customHeaders != null ? customHeaders.toString() : "null");
        } else {
            try {
                if (customHeaders != null) {
                    pendingCustomHeaders.putAll(customHeaders);
                }
                Logger2.info(logTag, "onChangeConfigHeaders:noInit:%s", customHeaders != null ? customHeaders.toString() : "null");
            } catch (Throwable e) {
                pendingCustomHeaders.clear();
                Logger2.error(logTag, "onChangeConfigHeaders:%s", SafeCollections.getMessage(e));
            }
        }
    }

    /**
     * Wraps the handler in a delegate that carries the thread choice; the dispatcher's returned id
     * is needed to unregister that single handler.
     */
    public static int registerTitanPushHandler(int biztype, ITitanPushHandler handler, boolean dispatchInMainThread) {
        TitanPushHandlerDelegate titanPushHandlerDelegate = new TitanPushHandlerDelegate(handler);
        titanPushHandlerDelegate.setDispatchInMainThread(dispatchInMainThread);
        return TitanPushDispatcher.registerHandler(biztype, titanPushHandlerDelegate);
    }

    public static void unregisterTitanPushHandler(int biztype, int handlerId) {
        TitanPushDispatcher.unregisterHandler(biztype, handlerId);
    }

    public static void unregisterAllTitanPushHandler(int biztype) {
        TitanPushDispatcher.unregisterAllHandlers(biztype);
    }

    /**
     * Answers only in the main process and returns null everywhere else.
     */
    public static List<String> GetDowngradeKeyList() {
        if (isInMainProcess()) {
            return getServiceProxy().GetDowngradeKeyList();
        } else {
            return null;
        }
    }

    /**
     * Ignored outside the main process and when the config is null.
     */
    public static void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) {
        if (isInMainProcess() && titanDowngradeConfig != null) {
            getServiceProxy().SetDowngradeConfig(titanDowngradeConfig);
        }
    }

    public static int registerTitanBinaryPushHandler(int biztype, ITitanPushBinaryHandler handler) {
        return Titan.registerTitanBinaryPushHandler(biztype, handler, false);
    }

    /**
     * Binary counterpart of registerTitanPushHandler: same delegate wrapping, a separate
     * dispatcher table, and the id is used with unregisterTitanBinaryPushHandler.
     */
    public static int registerTitanBinaryPushHandler(int biztype, ITitanPushBinaryHandler handler, boolean dispatchInMainThread) {
        TitanPushBinaryHandlerDelegate titanPushBinaryHandlerDelegate = new TitanPushBinaryHandlerDelegate(handler);
        titanPushBinaryHandlerDelegate.setDispatchInMainThread(dispatchInMainThread);
        return TitanPushDispatcher.registerBinaryHandler(biztype, titanPushBinaryHandlerDelegate);
    }

    public static void unregisterTitanBinaryPushHandler(int biztype, int handlerId) {
        TitanPushDispatcher.unregisterBinaryHandler(biztype, handlerId);
    }

    public static void unregisterAllTitanBinaryPushHandler(int biztype) {
        TitanPushDispatcher.unregisterAllBinaryHandlers(biztype);
    }

    public static int registerTitanMulticastHandler(int biztype, ITitanMulticastHandler multicastHandler) {
        return Titan.registerTitanMulticastHandler(biztype, multicastHandler, false);
    }

    /**
     * Same wrapping pattern for multicast handlers; the id is used with
     * unregisterTitanMulticastHandler.
     */
    public static int registerTitanMulticastHandler(int biztype, ITitanMulticastHandler multicastHandler, boolean dispatchInMainThread) {
        TitanMulticastHandlerDelegate titanMulticastHandlerDelegate = new TitanMulticastHandlerDelegate(multicastHandler);
        titanMulticastHandlerDelegate.setDispatchInMainThread(dispatchInMainThread);
        return TitanMulticastDispatcher.registerHandler(biztype, titanMulticastHandlerDelegate);
    }

    public static void makesureLongLinkConnected() {
        getServiceProxy().makesureLongLinkConnected();
    }

    public static void setPollingEnable(boolean enable) {
    }


    public static void unregisterTitanMulticastHandler(int biztype, int handlerId) {
        TitanMulticastDispatcher.unregisterHandler(biztype, handlerId);
    }

    public static void unregisterAllTitanMulticastHandler(int biztype) {
        TitanMulticastDispatcher.unregisterAllHandler(biztype);
    }

    public static void MulticastEnterGroup(int biztype, String groupId, boolean Encrypt) {
        getServiceProxy().MulticastEnterGroup(biztype, groupId, Encrypt);
    }

    /**
     * The two-argument form always asks for an encrypted group.
     */
    public static void MulticastEnterGroup(int biztype, String groupId) {
        MulticastEnterGroup(biztype, groupId, true);
    }

    public static void MulticastLeaveGroup(int biztype, String groupId) {
        getServiceProxy().MulticastLeaveGroup(biztype, groupId);
    }

    /**
     * This and the other TitanLogic pass-throughs below run in the calling process and do not go
     * through the service proxy.
     */
    public static void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> stHeartbeatConfigHashMap) {
        TitanLogic.setHeartbeatInterval(stHeartbeatConfigHashMap);
    }

    public static void setGslbConfig(StGslbConfig stGslbConfig) {
        NovaWrapper.setGslbConfig(stGslbConfig);
    }

    public static boolean isUseNewProto() {
        return true;
    }

    public static void setIpv6First(boolean isPreferIpv6){
        TitanLogic.setIpv6First(isPreferIpv6);
    }

    /**
     * Guards against null because the deprecated setReporter stores whatever it is given.
     */
    public static ITitanReporter getReporter() {
        return reporter != null ? reporter : ITitanReporter.PLACEHOLDER_REPORTER;
    }

    public static ITitanAppDelegate getAppDelegate() {
        return appDelegate != null ? appDelegate : ITitanAppDelegate.PLACE_HOLDER;
    }

    @Deprecated
    public static void setReporter(ITitanReporter tReporter) {
        reporter = tReporter;
    }

    @Deprecated
    public static void setAppDelegateImp(ITitanAppDelegate tAppDelegate) {
        appDelegate = tAppDelegate;
    }

    public static void setScheduleInfoChangeListener(IScheduleInfoChangeListener changeListener) {
        if (changeListener != null) {
            scheduleInfoListener = changeListener;
        }
    }

    public static void setITitanTokenErrorListener(ITitanTokenErrorListener tokenErrorListener) {
        if (tokenErrorListener != null) {
            Titan.tokenErrorListener = tokenErrorListener;
        }
    }

    public static ITitanTokenErrorListener getTitanTokenErrorListener() {
        return tokenErrorListener;
    }

    public static IScheduleInfoChangeListener getScheduleInfoChangeListener() {
        return scheduleInfoListener;
    }

    public static void setExtensionInfoListener(IExtensionInfoListener extensionInfoListener) {
        if (extensionInfoListener != null) {
            Titan.extensionInfoListener = extensionInfoListener;
        }
    }

    public static IExtensionInfoListener getExtensionInfoListener() {
        return extensionInfoListener;
    }

    /**
     * HTTP再度降级配置更新回调
     */
    public static void setTitanDowngradeConfigListener(ITitanDowngradeConfigListener changeListener) {
        if (changeListener != null) {
            downgradeConfigListener = changeListener;
        }
    }

    /**
     * HTTP再度降级配置更新回调
     */
    public static ITitanDowngradeConfigListener getTitanDowngradeConfigListener() {
        return downgradeConfigListener;
    }

    /**
     * Registers a binder stub for cgiPath that turns the JSON reports it receives into calls on
     * taskInfoHandler. A null handler or an empty path logs an error and registers nothing.
     */
    public static void setTaskInfoHandler(final String cgiPath, final TaskInfoHandler taskInfoHandler) {
        if (taskInfoHandler != null && !TextUtils.isEmpty(cgiPath)) {
            getServiceProxy().registerTaskInfoHandler(new Pair<>(cgiPath, new TitanTaskInfoHandler.Stub() {
                @Override
                public void handle(String info) throws RemoteException {
                    // Empty info is dropped before parsing, so the handler is never called for it.
                    if (TextUtils.isEmpty(info)) {
                        Logger2.error(logTag, "info is empty");
                        return;
                    }
                    try {
                        Logger2.debug(logTag, info);
                        JSONObject infoJo = new JSONObject(info);
                        String cgi = infoJo.optString("cgi", "");
                        infoJo.optInt("cmdId", 0);
                        // Missing timestamps default to 0, so a report with only endTaskTime 120
                        // gives a costTime of 120.
                        int costTime = infoJo.optInt("endTaskTime", 0) - infoJo.optInt("startTaskTime", 0);
                        int channelSelect = infoJo.optInt("channelSelect", 1);
                        int taskId = infoJo.optInt("taskId", -1);
                        int errCode = infoJo.optInt("errCode", 0);
                        // An errCode of 0, whether missing or explicit, is reported as the HTTP
                        // 200 code value.
                        if (errCode == 0) {
                            errCode = TitanApiErrorCode.TITAN_HTTP_STATUS_CODE_200.getValue();
                        }
                        // channelSelect 2 maps to netType 1 and every other value, including the
                        // default 1, maps to 2.
                        int netType = channelSelect == 2 ? 1 : 2;
                        JSONArray historyNetLinkers = infoJo.optJSONArray("historyNetLinkers");
                        if (historyNetLinkers != null && historyNetLinkers.length() != 0) {
                            int size = 0;
                            int recsize = 0;
                            String realIp = "";
                            // Each entry overwrites size, recsize and realIp, so the last entry's
                            // values are reported. An entry without "ip" keeps the previous
                            // entry's ip. Only one TaskInfo is built per report.
                            for (int i = 0; i < historyNetLinkers.length(); i++) {
                                JSONObject jo = historyNetLinkers.getJSONObject(i);
                                size = jo.optInt("sendSize");
                                recsize = jo.optInt("receiveSize");
                                if (jo.has("ip")) {
                                    realIp = jo.getString("ip");
                                } else {
                                    Logger2.warn(logTag, "ip not found, info:%s", info);
                                }
                            }
                            TaskInfo taskInfo = new TaskInfo(cgi, costTime, size, recsize, errCode, netType, taskId, realIp);
                            taskInfoHandler.handleTaskInfo(taskInfo);
                        } else {
                            // A missing or empty history array produces no callback at all.
                            Logger2.error(logTag, "netlinkers size is 0. info:" + info);
                        }

                    } catch (JSONException e) {
                        // Also reached when an array element is not a JSON object, since
                        // getJSONObject throws in that case.
                        Logger2.error(logTag, "JSONException:%s, info:%s", e.getMessage(), info);
                    }
                }

                @Override
                public void handlePushProfile(String pushProfile) throws RemoteException {
                    if (TextUtils.isEmpty(pushProfile)) {
                        Logger2.warn(logTag, "handlePushProfile but pushProfile is empty.");
                        return;
                    }
                    try {
                        // Empty input is dropped; any parse or handler exception is logged and not
                        // passed back across the binder.
                        TitanPushProfile titanPushProfile = JSONFormatUtils.fromJson(pushProfile, TitanPushProfile.class);
                        taskInfoHandler.handlePushProfile(titanPushProfile);
                    } catch (Exception e) {
                        Logger2.error(logTag, "fromJson exeption:%s, pushProfile:%s", e.toString(), pushProfile);
                    }
                }

                @Override
                public void handleTitanTask(Map tags, Map strDatas, Map longDatas, String opName, long costTime) throws RemoteException {
                    try {
                        // Null maps are replaced by empty ones so the handler never sees null, and
                        // any Throwable is logged rather than passed back to the binder caller.
                        if (tags == null) {
                            tags = new HashMap<>();
                        }

                        if (strDatas == null) {
                            strDatas = new HashMap<>();
                        }

                        if (longDatas == null) {
                            longDatas = new HashMap<>();
                        }
                        taskInfoHandler.handleTitanTask(tags, strDatas, longDatas, opName, costTime);
                    } catch (Throwable e) {
                        Logger2.error(logTag, "handleTitanTask:%s", SafeCollections.getMessage(e));
                    }
                }
            }));
        } else {
            Logger2.error(logTag, "handler cannot be null!");
        }
    }

    @Deprecated
    public static void setDebugIP(final String hostIp, int[] ports) {
        // Sends hostIp as a one-element IP list with the given ports and forceReset true; a null
        // or empty hostIp does nothing.
        if (!TextUtils.isEmpty(hostIp)) {
            final String debugHost = "";
            final int[] debugPorts = ports;
            final String[] debugIPs = {hostIp};
            SetHostDebugIpConfig(debugHost, debugPorts, debugIPs, true);
        }
    }

    public static int checkLocalIpStack() {
        return detectLocalIpStack();
    }

    /**
     * The Java check runs only when the native environment is unavailable and the interface
     * enables it; in all other cases, including a null interface, TitanLogic answers.
     */
    private static int detectLocalIpStack() {
        if (!NativeEnvironmentChecker.isAvailable()) {
            AbstractTitanInterface titanInterface = TitanInterfaceProvider.getInsance();
            if (titanInterface != null && titanInterface.enableCheckIpStackFromJava()) {
                return IpStackUtils.getIpStack(50L);
            }
        }
        return TitanLogic.checkLocalIpStack();
    }

    private static final Object ipStackCacheLock = new Object();
    /**
     * -1 means never filled; 0 is treated as unknown and is never served from the cache.
     */
    private static volatile int localIpStackCache = -1;

    private static long ipStackCacheTimeoutMs = 5000L; // 5s

    /**
     * 带缓存检测本地支持的IP栈，调用时若缓存过期，则会重新检测
     */
    public static int checkLocalIpStackCache() {
        if (SystemClock.elapsedRealtime() - IpStackUtils.lastCheckTime.get() > ipStackCacheTimeoutMs) {
            // 当前时间 - 上次检测时间 超时，直接检测
            return detectLocalIpStack();
        }

        if (localIpStackCache == -1) {
            // Double-checked locking on a volatile field, so only one thread performs the first
            // fill.
            synchronized (ipStackCacheLock) {
                if (localIpStackCache == -1) {
                    localIpStackCache = detectLocalIpStack();
                }
            }
        }

        // An unknown result is detected again on every call, and that new result is not stored.
        if (localIpStackCache == 0) {//TLOG_IPSTACK_UNKNOWN
            return detectLocalIpStack();
        }

        return localIpStackCache;
    }

    public static void cancelDns(final String debugPath) {
        TitanLogic.cancelDns(debugPath);
    }


    public static List<String> getHostByName(final String host, final int ipStack, final long callerID) {
        String ips = TitanLogic.getHostByName(host, ipStack, callerID);
        // TitanLogic returns the addresses as a JSON string array, which is parsed into a list of
        // strings.
        return JSONFormatUtils.fromJson2List(ips, String.class);
    }

    /**
     * Forwarded only from the main process; other processes log and ignore the call.
     */
    public static void onForeground(boolean isForeground) {
        //在主进程调用
        if (isInMainProcess()) {
            getServiceProxy().setForeground(isForeground);
        } else {
            Logger2.warn(logTag, "onForeground is called,not in mianProcess");
        }
    }

    public static void updatePowerStatus(boolean is_charging, boolean is_power_saving_mode) {
        TitanLogic.updatePowerStatus(is_charging, is_power_saving_mode);
    }

    public static void destroy() {
        getServiceProxy().destroy();
    }

    public static void SetHostIpConfig(final String host, int[] ports, String[] iplist, boolean forceReset) {
        getServiceProxy().SetHostIpConfig(host, ports, iplist, forceReset);
    }

    public static void SetHostDebugIpConfig(final String host, int[] ports, String[] iplist, boolean forceReset) {
        getServiceProxy().SetHostDebugIpConfig(host, ports, iplist, forceReset);
    }

    public static void ManualDisconnect(final String host, final int port, boolean resetIp) {
        // Needs both init and the titan process because it calls TitanLogic directly instead of
        // going through the proxy.
        if (initialized && isInTitanProcess()) {
            TitanLogic.manualDisconnect(host, port, resetIp);
        } else {
            Logger2.error(logTag, "ignore this call ManualDisconnect");
        }
    }

    public static boolean isConnected() {
        // Returns false before init instead of falling back to a new proxy through
        // getServiceProxy.
        if (serviceProxy == null) {
            return false;
        }

        return getServiceProxy().isConnected();
    }

    public static int getLonglinkStatus() {
        return getServiceProxy().getLonglinkStatus();
    }

    @Deprecated
    public static void registerUnicastActionHandler(int actionId, ITitanUnicastActionHandler titanUnicastActionHandler) {
        // A null handler is ignored; otherwise the action id is registered both with the provider
        // and with the compatibility layer.
        if (titanUnicastActionHandler == null) {
            Logger2.error(logTag, "actionId:%d, handler is null, ignore", actionId);
            return;
        }
        Logger2.info(logTag, "registerUnicastActionHandler actionId:%d, handler:%s", actionId, titanUnicastActionHandler.toString());
        UnicastActionProvider.registerHandler(actionId, titanUnicastActionHandler);
        RemoteControlPushOld2NewCompat.registerActionId(actionId);
    }

    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId) {
        Logger2.info(logTag, "unregisterUnicastActionHandler actionId:%d", actionId);
        UnicastActionProvider.unregisterHandler(actionId, (ITitanUnicastActionHandler) null);
        RemoteControlPushOld2NewCompat.unregisterActionId(actionId);
    }

    @Deprecated
    public static void unregisterAllUnicastActionHandler(int actionId) {
        Logger2.info(logTag, "unregisterAllUnicastActionHandler actionId:%d", actionId);
        UnicastActionProvider.unregisterHandler(actionId, (ITitanUnicastActionHandler) null);
        RemoteControlPushOld2NewCompat.unregisterActionId(actionId);
    }

    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId, ITitanUnicastActionHandler titanUnicastActionHandler) {
        Logger2.info(logTag, "unregisterAllUnicastActionHandler actionId:%d, handler:%s", actionId, titanUnicastActionHandler);
        UnicastActionProvider.unregisterHandler(actionId, titanUnicastActionHandler);
        RemoteControlPushOld2NewCompat.unregisterActionId(actionId);
    }

    @Deprecated
    public static void registerInbox(int bizType, Inbox inbox) {
        InboxPushOld2NewCompat.registerInbox(bizType, inbox);
    }

    @Deprecated
    public static void unregisterInbox(int bizType, Inbox inbox) {
        InboxPushOld2NewCompat.unregisterInbox(bizType, inbox);
    }

    public static ITitanServiceProxy getServiceProxy() {
        // When init has not set the proxy, this logs the caller's stack and picks a proxy by
        // process. Before init, packageName is null, so isInTitanProcess is false and the remote
        // proxy is returned.
        if(serviceProxy!=null){
            return serviceProxy;
        }else{
            Logger2.warn(logTag, "getServiceProxy but serviceProxy is null, e:%s", Log.getStackTraceString(new Exception()));
            if (Titan.isInTitanProcess()) {
                fallbackServiceProxy = TitanServiceLocalProxy.getInstance();
            } else {
                fallbackServiceProxy = TitanServiceRemoteProxy.getInstance();
            }
            return fallbackServiceProxy;
        }
                
    }

    public static void confirmPush(final int bizType, final String finnialID, final String userID) {
        getServiceProxy().confirmPush(bizType, finnialID, userID);
    }

    public static void OnTitanIdChange(final String titanId){
        TitanLogic.onTitanIdChange(titanId);
    }

    public static void SetHostConfig(final String[] hosts, final int[] ports, final String[] hostIps, final String[] ports_debug1,final int[] ip_debug2) {
        TitanLogic.setHostConfig(hosts, ports, hostIps, ports_debug1, ip_debug2);
    }

    public static void SetHostPort(final String[] hosts, final int[] ports) {
        TitanLogic.setHostPort(hosts, ports);
    }

    public static void SetHostDebugIp(final String[] hosts, final String[] host_debug_ips, final int[] host_debug_ports) {
        TitanLogic.setHostDebugIp(hosts, host_debug_ips, host_debug_ports);
    }

    public static void SetHostBackupIps(final String[] hosts, final String[] hosts_backup_ips) {
        TitanLogic.setHostBackupIps(hosts, hosts_backup_ips);
    }

    public static void SetBlackIps(final String host, final String[] ips) {
        TitanLogic.setBlackIps(host, ips);
    }

    public static void ClearBlackIps(final String host) {
        TitanLogic.clearBlackIps(host);
    }

    public static void SetWhiteIps(final String host, final String[] ips){
        TitanLogic.setWhiteIps(host, ips);
    }

    public static void ClearWhiteIps(final String host) {
        TitanLogic.clearWhiteIps(host);
    }
    

    public static void onPreLinkInfoChange() {
        // Acts only inside the titan process, because it calls TitanLogic directly.
        if (isInTitanProcess()) {
            TitanLogic.refreshPreLinkInfo();
        } else {
            Logger2.warn(logTag, "ignore onPreLinkInfoChange not in titan Process");
        }
    }

    /**
     * 设置host解析的CNAME
     */
    public static void OnHostCnameChange(String host, String cname, boolean verifyingFlag) {
        getServiceProxy().OnHostCnameChange(host, cname, verifyingFlag);
    }

    /**
     * 设置CNAME map
     *
     * @param cname_map     CNAME字典，map形式 <key, val> = <host, cname>
     */
    public static void OnHostCnameMapChange(HashMap<String, String> cname_map, boolean verifyingFlag) {
        getServiceProxy().OnHostCnameMapChange(cname_map, verifyingFlag);
    }

    /**
     * 设置是否强制v6
     */
    public static void SetForceIpv6(boolean isForceIpv6) {
        getServiceProxy().SetForceIpv6(isForceIpv6);
    }

    // push log开关
    public static void setPushLogOpen(boolean pushLogOpen) {
        getServiceProxy().setPushLogOpen(pushLogOpen);
    }

    public static boolean isPushLogOpen() {
        return getServiceProxy().isPushLogOpen();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean hasInit() {
        return initialized;
    }

    /**
     * Requires an exact match with package name plus ":" plus featureProcName; while either name
     * is empty it answers false.
     */
    public static boolean isInTitanProcess() {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(currentProcName)) {
            return SafeCollections.equals(currentProcName, packageName + ":" + featureProcName);
        } else {
            Logger2.error(logTag, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, currentProcName);
            return false;
        }
    }

    /**
     * True only when the process name equals the package name. While either name is empty it
     * answers true, so before init every caller counts as the main process.
     */
    private static boolean isInMainProcess() {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(currentProcName)) {
            return SafeCollections.equals(packageName, currentProcName);
        } else {
            Logger2.error(logTag, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, currentProcName);
            return true;
        }
    }
}
