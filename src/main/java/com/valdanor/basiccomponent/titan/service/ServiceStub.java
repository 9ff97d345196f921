/*
 * Connects client processes and the native networking layer. Binder methods called by clients pass
 * configuration, foreground state, multicast group changes, host settings and API requests into
 * TitanLogic. The C2Java callbacks carry connection status, task results, pushes, multicast data
 * and profiles back to registered listeners, filters, reporters and the local proxy. An API
 * request is turned into a native request in startApi, and its context waits in a static task-id
 * map until OnTitanTaskEnd removes it and answers the caller's IPC callback. Many native callbacks
 * are reposted to a dedicated push handler thread. Cached app info, bad-token counts, custom
 * headers and the pending foreground flag are static, so every instance shares them.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.titan.ConnectDetailModel;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface;
import com.valdanor.basiccomponent.titan.aidl.OnRefreshGroupInfoList;
import com.valdanor.basiccomponent.titan.aidl.TaskWrapper;
import com.valdanor.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanCustomHeadersFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanMulticastMsgFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanService;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.RetryLogicManager;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.api.TitanDetailModel;
import com.valdanor.basiccomponent.titan.api.helper.LongLinkReqControlLogic;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.constant.TitanReportHelper;
import com.valdanor.basiccomponent.titan.customheader.CustomHeaderHandler;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsgItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.status.TitanStatusStore;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ByteCompressor;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.util.AccessTokenMasker;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub extends TitanService.Stub implements C2Java.ICallBack {
    private static final String TAG = "Titan.ServiceStub";
    /**
     * Response bodies strictly larger than 900,000 bytes are compressed in OnTitanTaskEnd. If the
     * compressed body is still larger than this limit, the body is dropped and the caller gets the
     * big-body error code. For example, a 1,500,000-byte body that compresses to 400,000 bytes is
     * sent with the gzip flag set, while one that compresses to 950,000 bytes is sent with no
     * body.
     */
    private static final int BODY_SIZE_COMPRESSED_LIMIT = 900 * 1000;
    private static final String DEVICE_NAME = Build.MANUFACTURER + "-" + Build.MODEL;
    private static final String DEVICE_TYPE = "android-" + Build.VERSION.SDK_INT;
    /**
     * Guards cacheAppinfo in GetTitanAppInfo, onAppInfoChange and OnTitanError, and every access
     * to useBadTokenCountMap, so that a refresh of the app info and the bad-token count check
     * happen together as one step.
     */
    private static final Object appinfoLock = new Object();
    /**
     * Set in OnTitanError when the server rejects a token that equals the current cached token.
     * onAppInfoChange then compares each new app info against it to count how often that same
     * rejected token comes back.
     */
    private static String badAccessToken = null;
    /**
     * Plain HashMap from token to the number of app-info changes that carried the rejected token.
     * It is only read and written inside appinfoLock in onAppInfoChange, which is why it needs no
     * concurrent map.
     */
    private static final HashMap<String ,Integer> useBadTokenCountMap  = new HashMap<>(3);

    //api
    static class ApiTaskContext {
        public TitanApiRequest request;
        public ITitanApiIPCCallBack callback;
        public long startTimeMs = 0;
        public NetworkOptExpModel networkOptExpModel;
    }

    /**
     * Task id to pending request context. startApi adds an entry only when it has a positive id.
     * OnTitanTaskEnd removes the entry atomically, so each id delivers at most one callback, even
     * when a cancel and a native end both arrive.
     */
    private static final Map<Long,ApiTaskContext> newProtoTaskMap = new ConcurrentHashMap<Long, ApiTaskContext>();

    private static final Map<Integer,TaskWrapper> TASK_ID_TO_WRAPPER = new ConcurrentHashMap<Integer, TaskWrapper>();

    /**
     * The app info last handed to or refreshed for native. It stays null until the first
     * GetTitanAppInfo or onAppInfoChange. Always read and written under appinfoLock.
     */
    private static TitanAppInfo cacheAppinfo = null;

    /**
     * Headers merged by onChangeCustomHeaders and returned as a snapshot by GetCustomHeaders. Keys
     * are only added or overwritten here, never removed.
     */
    private static final ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap<String, String>();

    /**
     * The host application's package name. It marks the main process: filters and task info
     * handlers registered under this name are looked up first. The field is static, so the most
     * recently constructed instance sets it.
     */
    private static String packageName = "";

    /**
     * Flipped once with compareAndSet, so the "use bad accessToken" error report is sent at most
     * once per process, however many changes get ignored.
     */
    private static final AtomicBoolean hasReportUseBadAccessToken = new AtomicBoolean(false);

    /**
     * Gates the limit on reusing a rejected token in onAppInfoChange. When the flag is off, every
     * app-info change is evaluated normally.
     */
    private static final LazyAbFlag enalbeLimitUseBadAccessTokenAb =  new LazyAbFlag("ab_enable_limit_titan_use_bad_accesstoken",false,true);

    /**
     * Foreground value received before the first config was applied. -1 means nothing is pending.
     * setForeground writes it and doSupplementLogic consumes it, both under
     * lockForForegroundFlagAndStartTitanFlag.
     */
    private static volatile int pendingForegroundFlag = -1;
    /**
     * Becomes true in doSupplementLogic once the first network config has been applied. After
     * that, setForeground calls go straight to native instead of being buffered.
     */
    private static volatile boolean startTitanFlag = false;
    private static final Object lockForForegroundFlagAndStartTitanFlag = new Object();

    /**
     * Pairs a remote custom-header filter with the process name it was registered under.
     * filterCustomHeaders returns true only when a filter exists and reports that it handled the
     * key.
     */
    public static final class CustomHeadersFilterEntry {
        TitanCustomHeadersFilter filter;
        String procName;

        public CustomHeadersFilterEntry(final TitanCustomHeadersFilter filter, final String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public  boolean filterCustomHeaders(final String url,final Map headers) throws RemoteException {
            final TitanCustomHeadersFilter filter = this.filter;
            return filter != null && filter.onRecvCustomMaps(url,headers);
        }
    }

    /**
     * Pairs a remote connection-status listener with its process name. A missing listener is
     * skipped quietly, while a RemoteException is passed up so notifyConnectionStatusChange can
     * drop the entry.
     */
    public static final class ConnectionStatusEntry {
        TitanConnectionStatusChangeListener listener;
        String procName;

        public ConnectionStatusEntry(final TitanConnectionStatusChangeListener listener, final String procName) {
            this.listener = listener;
            this.procName = procName;
        }

        public void notifyConnectionChange(final int status, final String content) throws RemoteException {
            final TitanConnectionStatusChangeListener listener = this.listener;
            if (listener != null) {
                listener.onConnectionChange(status, content);
            }
        }
    }

    /**
     * Like ConnectionStatusEntry, but the listener also gets a link type: 1 for the main host and
     * 2 for the multicast host, as set in ReportConnectStatusOld.
     */
    public static final class MultiConnectStatusEntry {
        MultiConnectStatusListener listener;

        String procName;

        public MultiConnectStatusEntry(final MultiConnectStatusListener listener, final String procName) {
            this.listener = listener;
            this.procName = procName;
        }

        public void notifyConnectionChange(final int type, final int status, final String content) throws RemoteException {
            final MultiConnectStatusListener listener = this.listener;
            if (listener != null) {
                listener.onConnectionChange(type, status, content);
            }
        }
    }

    /**
     * Pairs a remote push filter with its process name. A true result from filterPushMessage stops
     * OnTitanPush from offering the message to any other filter or to the local proxy.
     */
    public static final class PushMessageFilterEntry {
        TitanPushMessageFilter filter;
        String procName;

        public PushMessageFilterEntry(final TitanPushMessageFilter filter, final String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public boolean filterPushMessage(final int bizType,final TitanPushBizInfo pushBizInfo) throws RemoteException {
            final TitanPushMessageFilter filter = this.filter;
            return filter != null && filter.onRecvNew(bizType, pushBizInfo);
        }
    }

    /**
     * Pairs a remote multicast filter with its process name. A true result marks the message as
     * handled by the app in OnMulticastData.
     */
    public static final class MulticastMsgFilterEntry {
        TitanMulticastMsgFilter filter;
        String procName;

        public MulticastMsgFilterEntry(final TitanMulticastMsgFilter filter, final String procName) {
            this.filter = filter;
            this.procName = procName;
        }

        public boolean filterMulticastMsg(final int bizType,final String groupId,final TitanMulticastMsg titanMulticastMsg)
                throws RemoteException {
            final TitanMulticastMsgFilter filter = this.filter;
            return filter != null && filter.onRecvTitanMulticastMsg(bizType,groupId,titanMulticastMsg);
        }
    }

    /**
     * Each register method first removes the entry with the same process name and then appends the
     * new one, so a process that registers again replaces its old entry. Unregister removes by
     * exact name. The concurrent queues let dispatch loops iterate while binder threads register.
     */
    private final ConcurrentLinkedQueue<ConnectionStatusEntry> connectionListeners = new ConcurrentLinkedQueue<ConnectionStatusEntry>();

    private final ConcurrentLinkedQueue<PushMessageFilterEntry> filters = new ConcurrentLinkedQueue<PushMessageFilterEntry>();

    private final ConcurrentLinkedQueue<MulticastMsgFilterEntry> multicastMsgFilters = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<CustomHeadersFilterEntry> titanCustomHeadersFilters = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<ServiceStub.MultiConnectStatusEntry> multiConnectStatusListeners = new ConcurrentLinkedQueue<>();

    /**
     * Keyed by the package name that registerTaskInfoHandler receives. findTaskInfoHandler falls
     * back to the main package's entry when it is given an empty key.
     */
    private final ConcurrentHashMap<String, TitanTaskInfoHandler> titanTaskInfoHandlerMaps = new ConcurrentHashMap<String,TitanTaskInfoHandler>();

    private Context context;
    /**
     * Used only by cancelTask, to post the synthetic end of a cancelled task.
     */
    private final Handler handler;
    /**
     * Handler on a dedicated thread created in the constructor. Work posted to it runs one task at
     * a time in posting order, so connection, profile and error reports are handled sequentially.
     */
    private final  Handler pushHandler;
    /**
     * Remote callback that rebuilds the multicast group list. While it is null, a refresh request
     * clears the native group list instead.
     */
    private OnRefreshGroupInfoList refreshGroupInfoList = null;

    private GetDowngradeConfigInterface getDowngradeConfigInterface = null;

    /**
     * Also overwrites the static packageName from this context, which changes which filters and
     * handlers count as the main process's.
     */
    public ServiceStub(final Context context, final Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        packageName = SafeCollections.getPackageName(context);

        pushHandler = ThreadRegistry.attachHandler(ThreadRegistry.createCustomThread());
    }

    @Override
    public void MulticastEnterGroup(final int bizType, final String groupId, final boolean needSync) throws RemoteException {
        Logger2.info(TAG, "MulticastEnterGroup bizType:%d,groupId:%s,needSync:%s", bizType,groupId,needSync);
        TitanLogic.multicastEnterGroup(bizType, groupId,needSync);
    }

    @Override
    public void MulticastLeaveGroup(final int bizType, final String groupId) throws RemoteException {
        Logger2.info(TAG, "MulticastLeaveGroup bizType:%d,groupId:%s", bizType,groupId);
        TitanLogic.multicastLeaveGroup(bizType, groupId);
    }

    @Override
    @Deprecated
    public void PrepareSessionConfig() {
    }

    @Override
    public HashMap<String, String> GetPreLinkShardKeyInfo(String[] preLinkShardKeys) {
        HashMap<String, String> result = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardKeyInfo(preLinkShardKeys);
        Logger2.info(TAG, "GetPreLinkShardKeyInfo:keys:%s, reslult:%s", Arrays.toString(preLinkShardKeys), result);
        return result;
    }

    @Override
    public void onAppInfoChange() {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean enableLimit = enalbeLimitUseBadAccessTokenAb.getFlag();
                int limit = AggregatedConfigManager.getInstance().getInt(AggregatedConfigManager.AggregatedConfigKey.titan_use_bad_accesstoken_limit, 2);
                boolean ignoreChange = false;
                TitanAppInfo appInfo;
                synchronized (appinfoLock) {
                    // Fetching and counting inside the lock keeps a concurrent OnTitanError
                    // refresh from interleaving with this check.
                    appInfo =   GetTitanAppInfoNoCache();
                    if (enableLimit && appInfo != null && !TextUtils.isEmpty(badAccessToken) && TextUtils.equals(badAccessToken, appInfo.accessToken)) {
                        Integer countInteger = SafeCollections.mapGet(useBadTokenCountMap, appInfo.accessToken);
                        int count;
                        // A missing or zero count starts at 1. Otherwise the stored count is
                        // incremented.
                        if (countInteger != null && NullUnboxGuard.unboxInteger(countInteger) != 0) {
                            count = NullUnboxGuard.unboxInteger(countInteger) + 1;
                        } else {
                            count = 1;
                        }

                        SafeCollections.mapPut(useBadTokenCountMap, appInfo.accessToken,count);
                        if (count > limit) {
                            ignoreChange = true;
                            Logger2.info(TAG,"ignore this appinfoChange badToken:" + AccessTokenMasker.mask(appInfo.accessToken));
                        }

                    }

                    if (!ignoreChange) {
                        List<String> whiteKeyListInCommonPayLoad =  Titan.getAppDelegate().getAppInfoProvider().whiteKeyListInCommonPayLoad();
                        // Info that matches apart from whitelisted common-payload keys only
                        // refreshes the cached object, so native does not reconnect or
                        // re-authenticate for payload-only changes.
                        if (cacheAppinfo != null && cacheAppinfo.equalsIgnoreCommonPayload(appInfo,whiteKeyListInCommonPayLoad)) {
                            //更新内存
                            cacheAppinfo = appInfo;
                            Logger2.warn(TAG, "ignore same appinfo!");
                        } else {
                            cacheAppinfo = appInfo;
                            TitanLogic.onAppInfoChange();
                            Logger2.info(TAG, "real AppInfoChange:%s", appInfo);
                        }
                    }
                }
                // The report is sent outside appinfoLock. compareAndSet limits it to the first
                // ignored change in the process.
                if (ignoreChange && hasReportUseBadAccessToken.compareAndSet(false, true)) {
                    HashMap<String ,String> extras = new HashMap<>();
                    SafeCollections.mapPut(extras, "badAccessToken",AccessTokenMasker.mask(badAccessToken));
                    Titan.getReporter().errorReport(1,103,"use bad accessToken" ,extras);
                }

            }
        });
    }

    @Override
    public void initConfig(TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig) throws RemoteException {
        if (downgradeConfig != null) {
            SetDowngradeConfig(downgradeConfig);
        }
        if ((config == null) || (config.checkIsNull())) {
            Logger2.error(TAG, "Network config params null:" + config);
            return;
        }

        //如果当前配置对象没有被更新，直接返回
        if (this.config == null) {
            updateConfig(config);
        } else if (!this.config.equals(config)) {
            updateConfig(config);
        }
    }

    /**
     * Builds the response sent back over IPC. A null native response yields an invalid response
     * with no code or headers. When exceedBodySizeLimit is set, the body is omitted even though
     * status and headers are kept. The IPC buffer, keyed by url, is attached only when the
     * flow-control flag is on and shared memory is available.
     */
    private TitanApiResponse castResponse(boolean compressed, boolean exceedBodySizeLimit, String url, TitanUriResponse response, TitanDetailModel detailModel, NetworkOptExpModel networkOptExpModel) {
        final TitanApiResponse.Builder responseBuilder = TitanApiResponse.with();
        final boolean available = response != null;

        if (available) {
            responseBuilder
                    .isValidResp(true)
                    .code(response.statusCode)
                    .headers(response.headers)
                    .isGizpCompressed(compressed)
                    .titanDetailModel(detailModel)
                    ;
        } else {
            responseBuilder
                    .isValidResp(false)
                    .isGizpCompressed(compressed)
                    .titanDetailModel(detailModel)
                    ;

        }

        if (networkOptExpModel != null) {
            // A null serialization is sent as an empty string, so the field is always set when a
            // model exists.
            String jsonStr = NetworkOptExpModel.toJsonStr(networkOptExpModel);
            responseBuilder.networkOptExpModelJson(jsonStr == null ? "" : jsonStr);
        }

        if(available){
            responseBuilder.bodyBytes(exceedBodySizeLimit ? null : response.body);
        }

        else{
            responseBuilder.bodyBytes(null);
        }
        if (AbTestManager.getAbTest().isFlowControl("ab_titan_api_resp_ipcbuffer", true)
                && IPCBuffer.isSharedMemoryAvailable()) {
            responseBuilder
                    .withIPCBuffer(url);
        }
        return responseBuilder.build();
    }

    /**
     * Converts an API request into the native request form. Expects a non-null request, because
     * its method is read directly. retryCount starts at 0 and auth is always required.
     * canFastRetry comes from RetryLogicManager with api type 2 and whether the method is POST.
     */
    private TitanUriRequest castRequest(TitanApiRequest request) {

        TitanUriRequest uriRequest = new TitanUriRequest();
        uriRequest.method = request.getMethod().toUpperCase();
        String url = request.getUrl();
        uriRequest.fullUrl = url;
        uriRequest.body = request.getBodyBytes();
        uriRequest.retryCount = 0;
        uriRequest.needAuth = true;
        boolean canMultiLink = false;
        if (!TextUtils.isEmpty(uriRequest.fullUrl)) {
            // The multi-active-channel decision is based only on the URL path. An empty URL always
            // goes to the main long-link host.
            canMultiLink = LongLinkReqControlLogic.getsInstance().canUseMultiActiveChannel(UrlUtils2.getPath(uriRequest.fullUrl));
        }
        uriRequest.host = canMultiLink ? TitanLogic.MULTICAST_LONG_LINK_HOST : TitanLogic.MAIN_LONG_LINK_HOST;
        uriRequest.waitLongLink = request.isWaitLongLink();
        uriRequest.sourceProcess = request.getSourceProcess();

        uriRequest.shardKey = request.getShardKey();
        uriRequest.shardValue = request.getShardValue();
        uriRequest.shardBizUnit = request.getShardBizUnit();

        uriRequest.preLoadBizList = request.getPreLoadBizList();

        if (uriRequest.waitLongLink) {
            Logger2.info(TAG, "waitLongLink is true:%s", url);
        }

        // A null header map is replaced with an empty one, so the Accept-Encoding insertion below
        // always has a map to write into.
        if (request.getHeaders() != null) {
            uriRequest.headers = request.getHeaders();
        }
        else {
            Logger2.info(TAG, "headers is null, req:%s", url);
        }

        if (uriRequest.headers == null) {
            uriRequest.headers = new HashMap();
        }

        //Titan使用gzip压缩
        if (!uriRequest.headers.containsKey("Accept-Encoding")) {
            List<String> list = new ArrayList<String>();
            list.add("gzip");
            SafeCollections.mapPut(uriRequest.headers, "Accept-Encoding", list );
        }
        int apiType = 2;
        boolean httpMethod = SafeCollections.safeEquals("POST", uriRequest.method);
        uriRequest.canFastRetry = RetryLogicManager.getInstance().canRetry(apiType, url,httpMethod);
        return uriRequest;
    }

    /**
     * Last network config applied by updateConfig. initConfig compares against it to skip
     * identical updates.
     */
    private TitanNetworkConfig config;

    /**
     * The order matters. The config is stored first, then session and reconnect settings are
     * pushed, then the per-host network config and heartbeat intervals, then pre-link info is
     * refreshed and the main long link is requested. doSupplementLogic runs only after all of
     * that, so a foreground state buffered before the first config reaches native after it has its
     * network config.
     */
    private void updateConfig(TitanNetworkConfig config) {
        this.config = config;

        TitanLogic.setCloseInvokeAppEvent(TitanNative.isInvokeAppEventOnSession());

        TitanLogic.setBackgroundReconnectTimeout(TitanLogic.getBackgroundReconnectTimeout());

        TitanLogic.setMulticastHttpSyncUrl((config.multicastHttpSyncUrl != null) ? config.multicastHttpSyncUrl : "");

        NetworkConfig networkConfig = new NetworkConfig(config.hostNetConfigs);
        if (networkConfig.hostNetConfigs != null && networkConfig.hostNetConfigs.length > 0) {
            for (int i = 0; i < networkConfig.hostNetConfigs.length; i++) {
                HostNetConfig netConfig = networkConfig.hostNetConfigs[i];
                // Host configs of type 1 take the system-alarm heartbeat choice from the business
                // delegate, and the log labels them with the main host. Type 2 entries are only
                // logged. Null entries and other types pass through unchanged.
                if (netConfig != null && netConfig.type == 1) {
                  netConfig.noopSysalarm = Titan.getAppDelegate().getBizFuncDelegate().heartBeatNeedUseSysAlarm();
                    Logger2.info(TAG, "mainTitanLinkHost:%s noopSysalarm:%s", TitanLogic.MAIN_LONG_LINK_HOST, netConfig.noopSysalarm);
                }
                else if(netConfig != null && netConfig.type == 2){
                    Logger2.info(TAG, "multicastLongLinkHost:" + TitanLogic.MULTICAST_LONG_LINK_HOST);
                }
            }
        }
        TitanLogic.setNetworkConfig(networkConfig);
        TitanLogic.setHeartbeatInterval(config.heartbeatIntervaleMaps);

        TitanLogic.refreshPreLinkInfo();

        // Requests the main long link right after the new network config, so the connection uses
        // the updated settings.
        TitanLogic.makeSureLonglinkConnected(TitanLogic.MAIN_LONG_LINK_HOST);

        doSupplementLogic();

        boolean svrClosePing = Titan.getAppDelegate().getBizFuncDelegate().svrClosePing();
        TitanLogic.setCloseSvrPing(svrClosePing);
        Logger2.info(TAG, "updateConfig succ,svrClosePing:%s config:%s", svrClosePing, config);
    }

    /**
     * Marks the service as started and replays any foreground state buffered by setForeground.
     * Example: setForeground(1) arrives before initConfig, so pending becomes 1. Here the flag
     * flips, 1 is taken, pending is reset to -1, and doSetForeground(1, "pending") runs. Because
     * both flags change under one lock, a racing setForeground either stores its value before this
     * read or sees the started flag, and the value is not lost.
     */
    private void doSupplementLogic() {
        int localForegroundFlag;
        synchronized (lockForForegroundFlagAndStartTitanFlag) {
            startTitanFlag = true;
            localForegroundFlag  = pendingForegroundFlag;
            pendingForegroundFlag = -1;
        }
        if (localForegroundFlag != -1) {
            doSetForeground(localForegroundFlag,"pending");
        }
    }

    @Override
    public void registerMultiConnectStatusListener(final MultiConnectStatusListener MultiConnectStatusListener, final String procName) {
        if (MultiConnectStatusListener == null) {
            Logger2.warn(TAG, "registerMultiConnectStatusListener is null return!");
            return;
        }

        String procName2 = procName;
        if (TextUtils.isEmpty(procName)) {
            procName2 = String.valueOf(System.currentTimeMillis());
        }
        for (final Iterator<MultiConnectStatusEntry> it = multiConnectStatusListeners.iterator(); it.hasNext(); ) {
            final MultiConnectStatusEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName2)) {
                // remove directly before read
                Logger2.warn(TAG, "registerMultiConnectStatusListener:procName:%s will be replace", procName2);
                it.remove();
                break;
            }
        }

        final ServiceStub.MultiConnectStatusEntry entry = new ServiceStub.MultiConnectStatusEntry(MultiConnectStatusListener, procName2);
        multiConnectStatusListeners.add(entry);
        Logger2.info(TAG, "registerMultiConnectStatusListener:procName:%s", procName2);
    }

    @Override
    public void registerConnectionStatusChangeListener(final TitanConnectionStatusChangeListener connectionStatusChangeListener,
                                                       final String procName) {
        Logger2.info(TAG, "registerConnectionStatusChangeListener listener:%s, proceName:%s cur listeners size:%s",
                connectionStatusChangeListener,
                procName,
                connectionListeners.size());

        if (connectionStatusChangeListener == null) { return; }

        String procName2 = procName;
        if (TextUtils.isEmpty(procName)) {
            procName2 = String.valueOf(System.currentTimeMillis());
        }

        for (final Iterator<ServiceStub.ConnectionStatusEntry> it = connectionListeners.iterator(); it.hasNext(); ) {
            final ServiceStub.ConnectionStatusEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName2)) {
                // remove directly before read
                Logger2.warn(TAG, "registerConnectionStatusChangeListener:procName:%s will be replace", procName2);
                it.remove();
                break;
            }
        }


        final ServiceStub.ConnectionStatusEntry entry = new ServiceStub.ConnectionStatusEntry(connectionStatusChangeListener, procName2);
        connectionListeners.add(entry);

        //没有新增回调需求，只通知刚刚添加的那个监听器
        final JSONObject json = new JSONObject();
        String lLocalIp = TitanStatusStore.getInstance().getlonglinkLocalIp();
        String lLocalPort = TitanStatusStore.getInstance().getlonglinkLocalPort();
        String lRemoteIp = TitanStatusStore.getInstance().getLongLinkRemoteIp();
        String lRemotePort = TitanStatusStore.getInstance().getLongLinkRemotePort();
        try {
            json.put("localIp", TextUtils.isEmpty(lLocalIp) ? "" : lLocalIp);
            // An empty port becomes "". A non-numeric local port throws NumberFormatException,
            // which is caught, so the remote address keys are left out of the JSON.
            json.put("localPort", TextUtils.isEmpty(lLocalPort) ? "" : Integer.parseInt(lLocalPort));
            json.put("remoteIp", TextUtils.isEmpty(lRemoteIp) ? "" : lRemoteIp);
            json.put("remotePort", TextUtils.isEmpty(lRemotePort) ? "" : lRemotePort);
        } catch (JSONException e) {
            Logger2.error(TAG, "local ip&port parse error");
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "local port not number:" + lLocalPort);
        }
        pushHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int status = TitanStatusStore.getInstance().getConnectStatus();
                Logger2.info(TAG,"registerConnectionStatusChangeListener:" + TitanLogic.MAIN_LONG_LINK_HOST);
                // A plain connected status on the main host is reported as a session state:
                // authenticated when the fresh app info has both a uid and an access token, and
                // not authenticated otherwise.
                if (status ==  Titan.LONGLINK_STATUS_CONNECTED && TitanStatusStore.getInstance().isHostConnected(TitanLogic.MAIN_LONG_LINK_HOST)) {
                    boolean hasToken = false;
                    TitanAppInfo appInfo = GetTitanAppInfoNoCache();
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.uid) && !TextUtils.isEmpty(appInfo.accessToken)) {
                        hasToken = true;
                    }
                    status = TitanStatusStore.getInstance().isHostConnected(TitanLogic.MAIN_LONG_LINK_HOST) &&  hasToken ? Titan.LONGLINK_STATUS_SESSION_DONE_AUTH : Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH;
                }

                try {
                    connectionStatusChangeListener.onConnectionChange(status, json.toString());
                } catch (RemoteException e) {
                    Logger2.error(TAG, "RemoteException:%s",e.toString());
                }
                Logger2.info(TAG, "registerConnectionStatusChangeListener notifyConnectionStatusChange, status:" + status);
            }
        },50);
    }

    @Override
    public void unregisterConnectionStatusChangeListener(final String procName) throws RemoteException {
        if (TextUtils.isEmpty(procName)) {
            Logger2.info(TAG, "unregisterConnectionStatusChangeListener procName is null");
            return;
        }

        for (final Iterator<ServiceStub.ConnectionStatusEntry> it = connectionListeners.iterator(); it.hasNext(); ) {
            final ServiceStub.ConnectionStatusEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger2.warn(TAG, "unregisterConnectionStatusChangeListener:%s will be remove", procName);
                it.remove();
                break;
            }
        }
        Logger2.info(TAG, "unregisterConnectionStatusChangeListener:%s", procName);
    }

    @Override
    public void unRegisterMultiConnectStatusListener(final String procName) throws RemoteException {

        if (TextUtils.isEmpty(procName)) {
            Logger2.info(TAG, "unRegisterMultiConnectStatusListener procName is null");
            return;
        }

        for (final Iterator<ServiceStub.MultiConnectStatusEntry> it = multiConnectStatusListeners.iterator(); it.hasNext(); ) {
            final ServiceStub.MultiConnectStatusEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger2.warn(TAG, "unRegisterMultiConnectStatusListener:%s will be remove", procName);
                it.remove();
                break;
            }
        }
        Logger2.info(TAG, "unRegisterMultiConnectStatusListener:%s", procName);

    }

    @Override
    public void setForeground(final int foreground) throws RemoteException {
        boolean  localTitanStartFlag = false;
        synchronized (lockForForegroundFlagAndStartTitanFlag) {
            localTitanStartFlag = startTitanFlag;
            if (!startTitanFlag) {
                    pendingForegroundFlag = foreground;
            }
        }
        if (localTitanStartFlag) {
            doSetForeground(foreground,"origin");
        }

        com.tencent.mars.comm.AppForegroundMonitor.setForeground(foreground == 1);
    }

    /**
     * Native receives a boolean: 1 means foreground, and any other value means background.
     */
    private void doSetForeground(int foreground,String tag) {
        Logger2.info(TAG, "doSetForeground %d,source:%s", foreground,tag);
        TitanLogic.onForeground(foreground == 1);
    }

    /**
     * Notifies every registered listener in order. A listener that throws RemoteException is
     * removed from the queue. Removing during iteration is allowed because ConcurrentLinkedQueue
     * iterators are weakly consistent. i counts only successful notifications. The local proxy is
     * notified on every call, even when no remote listener exists.
     */
    private void notifyConnectionStatusChange(final int status, final String content) {
        if (!connectionListeners.isEmpty()) {
            int i = 0;
            for (ConnectionStatusEntry entry : connectionListeners) {
                try {
                    entry.notifyConnectionChange(status, content);
                    i++;
                } catch (RemoteException e) {
                    Logger2.error(TAG, "notify connect status change failed! listener:%s(index:%d), e:%s", entry, i, e.toString());
                    connectionListeners.remove(entry);
                }
            }
        } else {
            Logger2.warn(TAG, "notifyConnectionStatusChange but connectionListeners is empty");
        }

        TitanServiceLocalProxy.getInstance().handleConnectionStatusChange(status, content);
    }


    private void notifyMultiConnectionStatusInfo(final int type,final int status,final String content) {

        // Delivery runs on a background thread. Unlike single-link listeners, a listener that
        // fails here stays registered. The local proxy always receives the status afterwards.
        ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (!multiConnectStatusListeners.isEmpty()) {
                    for (MultiConnectStatusEntry entry : multiConnectStatusListeners) {

                        try {
                            if (entry != null) {
                                entry.notifyConnectionChange(type, status, content);
                            } else {
                                Logger2.warn(TAG, "notifyMultiConnectionStatusInfo listener is null!");
                            }
                        } catch (RemoteException e) {
                            Logger2.error(TAG, "notifyMultiConnectionStatusInfo e:%s ,procName:%s", e.getMessage(), entry.procName);
                        }
                    }
                }

                TitanServiceLocalProxy.getInstance().forwardConnectStatus(type,status,content);
            }
        });

    }

    @Override
    public void ReportConnectStatus(final String host, final int unknown, final int status, final LongLinkInfo info) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "ReportConnectStatus async");
                ReportConnectStatusOld(host, unknown, status, info);
            }
        });
    }

    @Override
    public void ReportChannelState(final long tunnelSession, final String host, final int code, final LongLinkInfo info) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "ReportChannelState channelId:%d, host:%s, longlinkStatus:%d, info:%s", tunnelSession, host, code, info);
                Titan.getAppDelegate().getBizFuncDelegate().ReportChannelState(tunnelSession, host, code, info);
            }
        });
    }

    @Override
    public void ReportLongLinkIP(final int idx, final int total, final String ip, final int port, final int code) {
    }

    //上报长链连接状态
    public void ReportConnectStatusOld(final String host, final int unknown, final int longLinkStatus, final LongLinkInfo info) {
        // Only reports for the main host update the status store and notify single-link listeners.
        // Reports for both the main and multicast hosts also go to the multi-link listeners, with
        // type 1 for main and 2 for multicast. Reports for any other host reach only the record
        // util.
        TitanRecordUtil.recordConnect(longLinkStatus);
        Logger2.info(TAG, "ReportConnectStatus:host:%s", host);
        if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST, host)) {
            Logger2.info(TAG, " host:%s , connect info status:%d , long link status:%d , info:%s", host, unknown, longLinkStatus, info);
            // The five session statuses are sent to listeners but are not stored as the connect
            // status. The stored value therefore stays at link level, and the registration path
            // derives the session state from it.
            if (longLinkStatus != Titan.LONGLINK_STATUS_SESSION_UNKNOW &&
                    longLinkStatus != Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH &&
                    longLinkStatus != Titan.LONGLINK_STATUS_SESSION_DONE_AUTH &&
                    longLinkStatus != Titan.LONGLINK_STATUS_SESSION_FAIL_NO_AUTH &&
                    longLinkStatus != Titan.LONGLINK_STATUS_SESSION_FAIL_AUTH) {
                TitanStatusStore.getInstance().setConnectStatus(longLinkStatus);
            }

            // When the first parameter is 4, the addresses in the LongLinkInfo are saved, and
            // later registrations read them for their first notification.
            if (unknown == 4) {
                TitanStatusStore.getInstance().setlonglinkLocalIp(info.localIP);
                TitanStatusStore.getInstance().setlonglinkLocalPort(info.localPort);
                TitanStatusStore.getInstance().setLongLinkRemoteIp(info.remoteIP);
                TitanStatusStore.getInstance().setLongLinkRemotePort(info.remotePort);
            }
            // A failed JSON put or a non-numeric local port is caught. Listeners then receive
            // whatever keys were added before the failure.
            final JSONObject jobj = new JSONObject();
            try {
                jobj.put("localIp", info.localIP);
                jobj.put("localPort", Integer.parseInt(info.localPort));
                jobj.put("remoteIp", info.remoteIP);
                jobj.put("remotePort", info.remotePort);
            } catch (JSONException e) {
                Logger2.error(TAG, "ReportConnectStatus JSONException:%s",Log.getStackTraceString(e));
            } catch (Exception e) {
                Logger2.error(TAG, "ReportConnectStatus:%s", SafeCollections.getStackTraceString(e));
            }
            //如果长连接状态改变
            notifyConnectionStatusChange(longLinkStatus, jobj.toString());
        }

            if (TextUtils.equals(TitanLogic.MULTICAST_LONG_LINK_HOST,host)) {
                notifyMultiConnectionStatusInfo(2,longLinkStatus,"");
            } else if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST,host)){
                notifyMultiConnectionStatusInfo(1,longLinkStatus,"");
            }
    }

    @Override
    public void ReportErrorLog(Map<String, String> data) {
        Logger2.warn(TAG, "ReportErrorLog: %s", data == null ? "null" : data.toString());
    }

    @Override
    public void ReportSession(final int type, final int errorCode, final String ip, final int port, final int cost) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "ReportSession (%d, %d), ip:%s, port:%d, cost:%d", type, errorCode, ip, port, cost);
                if ((9 == type) && (-3 == errorCode)) {
                    return;
                }
                Map<String, String> tags = new HashMap<String, String>();
                Map<String, Float> levels = new HashMap<String, Float>();
                SafeCollections.mapPut(tags, "error_type", "" + type);
                SafeCollections.mapPut(tags, "error_code", "" + errorCode);
                SafeCollections.mapPut(tags, "ip", ip);
                SafeCollections.mapPut(tags, "port", "" + port);
                SafeCollections.mapPut(levels, "cost", new Float(cost));
                EventTracker.getInstance().report(4L, tags, levels);
            }
        });
    }

    @Override
    public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String taskTag) throws RemoteException {
        ApiTaskContext apiTaskContext = new ApiTaskContext();
        apiTaskContext.request = request;
        apiTaskContext.callback = callback;
        apiTaskContext.startTimeMs = SystemClock.elapsedRealtime();

        if (request != null) {
            String networkOptExpModelJson = request.getNetworkOptExpModelJson();
            if (!TextUtils.isEmpty(networkOptExpModelJson)) {
                apiTaskContext.networkOptExpModel = NetworkOptExpModel.toNetworkOptExpModel(networkOptExpModelJson);
            }
        }

        TitanUriRequest uriRequest = castRequest(request);
        long currentTime = SystemClock.elapsedRealtime();

        if (AbTestManager.getBoolean("ab_enalbe_use_task_id_from_native_67000",false)) {
            long enableUseTaskIdFromNative = TitanLogic.getNextTaskId();
            if (enableUseTaskIdFromNative > 0) {
                uriRequest.taskId = enableUseTaskIdFromNative;
                SafeCollections.mapPut(newProtoTaskMap, enableUseTaskIdFromNative, apiTaskContext);
            }
            // Covers only fetching the native id and storing the context, not the start call.
            long cost = SystemClock.elapsedRealtime() - currentTime;

            long taskId = TitanLogic.startTitanTask(uriRequest, taskTag);

            if (enableUseTaskIdFromNative <= 0 && taskId > 0) {
                SafeCollections.mapPut(newProtoTaskMap, taskId, apiTaskContext);
            }

            Logger2.info(TAG, "enableUseNativeTaskId:%d ,taskId:%d,cost:%d",enableUseTaskIdFromNative,taskId,cost);
            return taskId;
        }
       long taskId = TitanLogic.startTitanTask(uriRequest,taskTag);

        // A zero id means the task was not started, so no context is stored and no end callback is
        // expected for it.
        if (taskId == 0) {
           return taskId;
        }
       SafeCollections.mapPut(newProtoTaskMap, taskId, apiTaskContext);
       return taskId;
    }

    @Override
    public void cancelTask(final long taskId) throws RemoteException {
        Logger2.info(TAG, "cancelTask taskId:%d", taskId);
        TitanLogic.cancelTitanTask(taskId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnTitanTaskEnd(taskId,new TitanError(10, -7, "user canncel", false,0), null);
            }
        });
    }

    @Override
    public void reportAppEvent(int eventType, int bizType, String logContext) throws RemoteException {
        Logger2.info(TAG, "reportAppEvent eventType:%d, bizType:%d, payload:%s", eventType, bizType, logContext);
        TitanLogic.reportAppEvent(eventType,bizType,logContext);
    }

    @Override
    public void confirmPush(int bizType, String confirmMsgId, String confirmBizContext) throws RemoteException {
        Logger2.info(TAG, "confirmPush bizType:%d, msgId:%s, paylaod:%s", bizType, confirmMsgId, confirmBizContext);

        if (confirmMsgId != null && confirmBizContext != null) {
            TitanLogic.confirmPush(bizType, confirmMsgId, confirmBizContext);
        }
    }

    @Override
    public void setPushLogOpen(boolean isOpen) throws RemoteException {
        Logger2.info(TAG, "setPushLogOpen %s", isOpen);
        TitanLogic.setPushLogOpen(isOpen);
    }

    @Override
    public int OnTitanTaskEnd(final long taskId, final TitanError error, final TitanUriResponse response) {
        Logger2.info(TAG, "OnTitanTaskEnd taskId:%d", taskId);

        ApiTaskContext apiTaskContext = newProtoTaskMap.remove(taskId);
        if (apiTaskContext == null) {
            Logger2.error(TAG, "OnTitanTaskEnd taskId:%d, but no apiContext", taskId);
            return 0;
        }
        long startTimeMs = apiTaskContext.startTimeMs;
        long endTimeMs = SystemClock.elapsedRealtime();
        NetworkOptExpModel networkOptExpModel = apiTaskContext.networkOptExpModel;
        TitanDetailModel titanDetailModel = new TitanDetailModel(startTimeMs, endTimeMs, error != null ? error.hasSend : true);
        if (apiTaskContext.request == null) {
            Logger2.error(TAG, "OnTitanTaskEnd taskId:%d, but no request", taskId);
        }
        String url = apiTaskContext.request.getUrl();
        if (apiTaskContext.callback == null) {
            Logger2.error(TAG, "OnTitanTaskEnd taskId:%d, but no callBack", taskId);
        }

        // Defaults used when native gives no error. sendState stays 0 in that case.
        int errCode = TitanApiErrorCode.TITAN_SUCCESS.getValue();
        String errMsg = null;
        int sendState = 0;

        if (error != null) {
            errCode = error.errorCode;
            errMsg = error.errorMsg;
            sendState = error.sendState;
        }
        try {
            boolean gzipCompressed = false;
            boolean exceedBodySizeLimit = false;
            TitanUriResponse realResponse = response;
            // Compression is chosen by size alone. compressTitanUriResponse changes the body of
            // the response object it is given and returns that same object, so response and
            // realResponse share the new body from here on.
            if (response != null && response.body != null && response.body.length > BODY_SIZE_COMPRESSED_LIMIT) {
                gzipCompressed = true;
                realResponse = compressTitanUriResponse(response);
                if (isExceedBodySizeLimit(realResponse)) {
                    exceedBodySizeLimit = true;
                    errCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                    if (url != null) {
                        try {
                            // The path of the URL becomes the error message, so the report names
                            // the API without its query. A malformed URL only logs, and the
                            // message keeps its earlier value.
                            URI uri = new URI(url);
                            errMsg = uri.getPath();
                            Logger2.info(TAG, "this api body too big,record this:" + errMsg);
                        } catch (Exception e) {
                            Logger2.error(TAG, e.getMessage());
                        }
                    }
                }
            }
            if (apiTaskContext.callback != null) {
                apiTaskContext.callback.onResponse(errCode, errMsg, castResponse(gzipCompressed, exceedBodySizeLimit, url, realResponse, titanDetailModel, networkOptExpModel), sendState);
            } else {
                Logger2.error(TAG, "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", taskId);
                return 0;
            }
        } catch (Exception e) {
            Logger2.error(TAG, "OnTitanTaskEnd RemoteException:%s", Log.getStackTraceString(e));
            try {
                // The retry runs only for binder size failures with a native response. Any other
                // exception is logged, and the caller gets no answer.
                if (e instanceof TransactionTooLargeException && response != null) {
                    int errCode2 = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                    String errMsg2 = "";
                    if (url != null) {
                        URI uri = new URI(url);
                        errMsg2 = uri.getPath();
                        Logger2.info(TAG, "this api requestbody and RespBody too big,record this:" + errMsg2);
                    }
                    // Keeps status code and headers and drops the body, with the gzip flag
                    // cleared, so the second binder call carries far less data.
                    final TitanApiResponse.Builder responseBuilder = (response != null) ? TitanApiResponse.with()
                            .code(response.statusCode)
                            .headers(response.headers)
                            .isGizpCompressed(false)
                            .bodyBytes(null)
                            .titanDetailModel(titanDetailModel) : null;
                    if (responseBuilder != null && networkOptExpModel != null) {
                        String jsonStr = NetworkOptExpModel.toJsonStr(networkOptExpModel);
                        if (jsonStr != null) {
                            responseBuilder.networkOptExpModelJson(jsonStr);
                        }
                    }

                    final TitanApiResponse titanApiResponse = responseBuilder != null ? responseBuilder.build() : null;
                    if (apiTaskContext.callback != null) {
                        apiTaskContext.callback.onResponse(errCode2, errMsg2, titanApiResponse, sendState);
                    } else {
                        Logger2.error(TAG, "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", taskId);
                    }
                    // Tracked under event 10587 with the URL, path and big-body code, after the
                    // callback has been tried.
                    reportcmtv(url,errMsg2,errCode2);
                }
            } catch (Throwable throwable) {
                Logger2.error(TAG,"retry_transactionTooLarge too large e:%s", SafeCollections.getStackTraceString(throwable));
            }
        }
        return 0;
    }

    @Override
    public void makesureLongLinkConnected() throws RemoteException {
        if (!TextUtils.isEmpty(TitanLogic.MAIN_LONG_LINK_HOST)) {
            TitanLogic.makeSureLonglinkConnected(TitanLogic.MAIN_LONG_LINK_HOST);
        } else {
            Logger2.warn(TAG, "MAIN_LONG_LINK_HOST is null ignore makesureLongLinkConnected");
        }
    }

    /**
     * Sends event 10587 with url, errorMsg and errorCode tags. Null strings become empty so every
     * tag is present.
     */
    private void reportcmtv(String cmd,String errorMsg,int errorcode) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.mapPut(tags, "url", cmd == null ? "" : cmd);
        SafeCollections.mapPut(tags, "errorMsg", errorMsg == null ? "" : errorMsg);
        SafeCollections.mapPut(tags, "errorCode", String.valueOf(errorcode));
        EventTracker.getInstance().reportTags(10587L, tags);
    }

    /**
     * Replaces the body of the given response with its compressed bytes and returns the same
     * object. A null response or body is returned unchanged.
     */
    private TitanUriResponse compressTitanUriResponse(TitanUriResponse response) {
        if (response != null && response.body != null) {
            Logger2.info(TAG, "compressStart:" + response.body.length);
            response.body = ByteCompressor.compress(response.body);
            Logger2.info(TAG, "compressEnd:" + (response.body != null ? response.body.length : 0));
        }
        return response;
    }

    /**
     * The comparison is strictly greater than, so a body of exactly 900,000 bytes is within the
     * limit.
     */
    private boolean isExceedBodySizeLimit(TitanUriResponse response) {
        return (response != null && response.body != null && response.body.length > BODY_SIZE_COMPRESSED_LIMIT);

    }

    @Override
    public boolean OnTitanPush(String host, HashMap<Integer, TitanPushBizList> msgMap) {
        final Map<Integer, TitanPushBizList> bizPushMap = msgMap;
        if (bizPushMap == null || bizPushMap.isEmpty()) {
            Logger2.error(TAG, "OnTitanPush but pushResp is empty.");
            return false;
        }

        ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, TitanPushBizList> entry : bizPushMap.entrySet()) {
                    final int bizType = NullUnboxGuard.unboxInteger(entry.getKey());
                    TitanPushBizList pushList = entry.getValue();
                    boolean handledByApp;
                    if (pushList == null || pushList.getPushBizInfosList() == null) {
                        Logger2.error(TAG, "bizType:%d, pushMessages is empty.");
                    } else {

                        Iterator iterator = SafeCollections.listIterator(pushList.getPushBizInfosList());
                        while (iterator.hasNext()) {
                            TitanPushBizInfo msg = (TitanPushBizInfo) iterator.next();
                            handledByApp = false;
                            // Looked up again for each message, so a filter registered or removed
                            // while a batch is being delivered takes effect from the next message.
                            PushMessageFilterEntry mainEntry = findMainProcPushFilter();
                            if (mainEntry != null) {
                                try {
                                    if (mainEntry.filterPushMessage(bizType, msg)) {
                                        handledByApp = true;
                                    }
                                } catch (RemoteException e) {
                                    Logger2.warn(TAG, "main filter onRecv exception, bizType:%d", bizType);
                                }
                            }

                            if (!handledByApp) {
                                for (final PushMessageFilterEntry filterEntry : filters) {
                                    try {
                                        // The main process's entry is skipped here because it was
                                        // already asked above.
                                        if (!TextUtils.equals(filterEntry.procName, packageName)) {
                                            if (filterEntry.filterPushMessage(bizType, msg)) {
                                                handledByApp = true;
                                                break;
                                            }
                                        }

                                    } catch (RemoteException e) {
                                        Logger2.warn(TAG, "filter onRecv exception, bizType:%d", bizType);
                                    }
                                }
                            }

                            Logger2.debug(TAG, "push handled by app: %s, bizType:%d", handledByApp ? "true" : "false", bizType);

                            if (!handledByApp) {
                                Logger2.warn(TAG, " push message Unhandled by app: false, bizType:%d", bizType);
                                // The last argument tells the local proxy whether the main process
                                // had no push filter at all.
                                TitanServiceLocalProxy.getInstance().handlePushMessage(bizType, msg, mainEntry == null);
                            }
                        }
                    }
                }
            }
        }, 0);


        return true;
    }

    @Override
    public boolean OnTitanReportMulticast(String protoString) {
        return false;
    }

    @Override
    public boolean OnMulticastData(String jsonData) {
        Logger2.info(TAG, "OnMulticastData");
        if(!TextUtils.isEmpty(jsonData)) {
           final List<TitanMulticastMsg> msgs =  JSONFormatUtils.fromJson2List(jsonData, TitanMulticastMsg.class);
            if (msgs != null) {
                convertBase64PayLoad2Str(msgs);
                Logger2.verbose(TAG,"onMulticastData:" + msgs.toString());
                ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < SafeCollections.listSize(msgs);i++) {
                            boolean handledByApp =  false;
                            TitanMulticastMsg titanMulticastMsg = SafeCollections.listGet(msgs,i);
                            if (titanMulticastMsg != null) {
                                final int bizType = titanMulticastMsg.getBizType();
                                final String groupId = titanMulticastMsg.getGroupId();

                                MulticastMsgFilterEntry mainEntry = findMainProcMulticastFilter();
                                if (mainEntry != null) {
                                    try {
                                        if (mainEntry.filterMulticastMsg(bizType,groupId,titanMulticastMsg)) {
                                            handledByApp = true;
                                        }
                                    } catch (RemoteException e) {
                                        Logger2.warn(TAG, "main filter onRecvMulticast exception, bizType:%d,groupId:%s", bizType,groupId);
                                        // Only a failure of the main filter on the first message
                                        // of a batch clears the native group list, so a batch
                                        // triggers at most one clear.
                                        if (i == 0) {

                                            SetMulticastGroupList(null);
                                            Logger2.info(TAG,"sync_goupIdList_when_OnMulticastData");
                                        }
                                    }
                                }
                                if (!handledByApp) {
                                    for(final MulticastMsgFilterEntry entry :multicastMsgFilters) {
                                        try {
                                            if (!TextUtils.equals(entry.procName,packageName)) {
                                                if (entry.filterMulticastMsg(bizType,groupId,titanMulticastMsg)) {
                                                    handledByApp = true;
                                                    break;
                                                }
                                            }
                                        } catch (RemoteException e) {
                                            Logger2.warn(TAG, "filter onRecvMulticast exception, bizType:%d,groupId:%s", bizType,groupId);

                                        }
                                    }
                                }

                                Logger2.debug(TAG, "OnMulticastData:push handled by app: %s, bizType:%d,groupId:%s", handledByApp ? "true" : "false", bizType,groupId);
                                if (!handledByApp) {
                                    Logger2.warn(TAG,"OnMulticastData:push message Unhandled by app: false, bizType:%d,groupId:%s", bizType,groupId);
                                    TitanServiceLocalProxy.getInstance().handleMulticastMessage(bizType,groupId,titanMulticastMsg);
                                }
                            }

                        }

                    }
                },0);
            }
        }
        return true;
    }

    /**
     * Payloads are decoded with NO_WRAP and turned into Strings with the platform default charset.
     * Null messages, lists, items and payloads are left untouched.
     */
    private static void convertBase64PayLoad2Str(List<TitanMulticastMsg> msgs) {
        if (msgs != null) {
            Iterator iterator = SafeCollections.listIterator(msgs);
            while (iterator.hasNext()) {
                TitanMulticastMsg msg = (TitanMulticastMsg) iterator.next();
                if (msg != null ) {
                    if (msg.getMsgList() != null) {
                        Iterator itemIterator = SafeCollections.listIterator(msg.getMsgList());
                        while (itemIterator.hasNext()) {
                            TitanMulticastMsgItem item = (TitanMulticastMsgItem) itemIterator.next();
                            if (item != null ) {
                                String log = item.getPayload();
                                if (log != null) {
                                    item.setPayload(new String(Base64.decode(log,Base64.NO_WRAP)));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public TitanAppInfo GetTitanAppInfo() {
       synchronized (appinfoLock) {
           if (cacheAppinfo  == null) {
               cacheAppinfo  = GetTitanAppInfoNoCache();
           }
           else {
               Logger2.info(TAG, "GetTitanAppInfo call in java, appInfo:%s", cacheAppinfo);
           }
           return cacheAppinfo;
       }


    }


    /**
     * Always asks the provider and never reads or writes the cache. Callers that need the cache
     * updated assign the result themselves under appinfoLock.
     */
    private TitanAppInfo GetTitanAppInfoNoCache() {
        TitanAppInfo appInfo = Titan.getAppDelegate().getAppInfoProvider().getAppInfo();
        Logger2.info(TAG, "GetTitanAppInfoNoCache call in java, appInfo:%s", appInfo);
        return appInfo;
    }

    @Override
    public void ReportTitanTask(final String s, final boolean b, final String s2, final String s3, final long duration, final boolean b2) {

        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "ReportTitanTask taskProfile:%s needReport:%s", s, b2);
                //将JSON字符串解析成相应的对象

                if (!TextUtils.isEmpty(s)) {

                   TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(s, TitanTaskReportStructure.class);
                    try {
                        if (titanTaskReportStructure != null) {
                            if (!TextUtils.isEmpty(s2)) {
                                TitanTaskInfoHandler taskInfoHandler = findTaskInfoHandler(s3);
                                if (taskInfoHandler != null) {
                                    taskInfoHandler.handleTitanTask(titanTaskReportStructure.tags, titanTaskReportStructure.fileds, titanTaskReportStructure.values,
                                            s2, duration);
                                } else {
                                    Logger2.error(TAG,"ReportTitanTask titanTaskInfoHandler is null ");
                                }
                            }

                            int scene = TitanReportHelper.convertTitanTasksubType(b,true);
                            if (b2) {
                                Titan.getReporter().titanSceneReport(2, scene, titanTaskReportStructure.tags, titanTaskReportStructure.fileds, null, titanTaskReportStructure.values);
                            }
                        }
                        try {
                            TitanRecordUtil.recordApi(b,titanTaskReportStructure);
                            TitanRecordUtil.recordInner(b,titanTaskReportStructure);
                        }catch (Exception e) {
                            Logger2.error(TAG, "ReportTitanTask: NetLog Exception:" + e.getMessage());
                        }

                    } catch (Exception e) {
                        Logger2.error(TAG, "ReportTitanTask:Exception:" + SafeCollections.getStackTraceString(e));
                    }


                }
            }

        });


    }

    @Override
    public void OnCommonScheduleInfo(final String scheduleInfo) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "OnCommonScheduleInfo async");
                OnCommonScheduleInfoOld(scheduleInfo);
            }
        });
    }

    public void OnCommonScheduleInfoOld(String scheduleInfo) {
        try {
            Titan.getScheduleInfoChangeListener().OnScheduleInfoChange(scheduleInfo);
        } catch (Exception exception) {
            Logger2.error(TAG, "exception:" + SafeCollections.getStackTraceString(exception));
        }
    }

    @Override
    public void OnSuspendWake() throws RemoteException {
        TitanLogic.onSuspendWake();
    }

    @Override
    public void SetForceIpv6(boolean isForceIpv6Mode) throws RemoteException {
        TitanLogic.setForceIpv6(isForceIpv6Mode);
    }

    @Override
    public void OnHostCnameChange(String shortHost, String longHost, boolean isPreLink) throws RemoteException {
        TitanLogic.onHostCnameChange(shortHost,longHost,isPreLink);
    }

    @Override
    public void OnHostCnameMapChange(final Map hostCnameProtoMap, final boolean isPreLink) throws RemoteException {
        if (hostCnameProtoMap != null && SafeCollections.mapSize(hostCnameProtoMap) > 0) {
            TitanLogic.onHostCnameMapChange((HashMap<String, String>) hostCnameProtoMap, isPreLink);
        }
    }

    @Override
    public void OnExtensionInfo(final int type, final String info) {

        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "OnExtensionInfo async");
                OnExtensionInfoOld(type, info);
            }
        });
    }

    public void OnExtensionInfoOld(int type, String info) {
        try {
            if (type == 2) {
                if (!TextUtils.isEmpty(info)) {
                    doDispatcherExtensionHeaders(info);
                } else {
                    Logger2.error(TAG, "KTitanEhCustomHeader is null");
                }
            } else {
                Titan.getExtensionInfoListener().OnExtensionInfoListener(type, info);
            }
        } catch (Exception exception) {
            Logger2.error(TAG, "exception:" + SafeCollections.getStackTraceString(exception));
        }
    }

    @Override
    public void DoMulticastSync(String url, String headersJson, byte[] body) {
        Logger2.info(TAG, "DoMulticastSync");
        if (url == null || headersJson == null || body == null) {
            return;
        }
        try {
            JSONObject headers = new JSONObject(headersJson);
            HashMap<String, String> headersMap = JSONFormatUtils.json2Map(headers);
            if (headersMap != null) {
                Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest("POST", url, headersMap, body, null,
                    new ITitanAppDelegate.IHttpRequestCallback() {
                    @Override
                    public void onResponse(int statusCode, Map<String, String> headers, byte[] responseBody) {
                        try {
                            if (responseBody != null) {
                                TitanLogic.onMulticastSyncResp(responseBody);
                            } else {
                                Logger2.info(TAG, "responseBody is null");
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "msg:" + SafeCollections.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        Logger2.error(TAG, "DoMulticastSync:OnFailure:" + SafeCollections.getStackTraceString(e));

                    }
                });
            } else {
                Logger2.info(TAG, "headersMap is null ignore this request");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "e:" + SafeCollections.getStackTraceString(e));

        }
    }

    @Override
    public void OnRefreshMulticastGroupList() {

        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "OnRefreshMulticastGroupList async");
                OnRefreshMulticastGroupListOld();
            }
        });

    }

    public void OnRefreshMulticastGroupListOld() {
        try {
            if (refreshGroupInfoList != null) {
                Logger2.info(TAG, "OnRefreshMulticastGroupList not null");
                refreshGroupInfoList.OnRefreshMulticastGroupList();
            } else {
                Logger2.info(TAG, "refreshGroupInfoList is null set emtpy");
                SetMulticastGroupList(null);
            }
        } catch (RemoteException e) {
            Logger2.info(TAG, "OnRefreshMulticastGroupList:e:" + e.getMessage());
            SetMulticastGroupList(null);
        }

    }

    @Override
    public TitanDowngradeConfig GetDowngradeConfig() {

        try {


            if (getDowngradeConfigInterface != null) {
                Logger2.info(TAG, "getDowngradeConfigInterface not null");
                return getDowngradeConfigInterface.GetDowngradeConfig();
            } else {
                Logger2.info(TAG, "getDowngradeConfigInterface is null");
                return Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
            }
        } catch (RemoteException e) {
            Logger2.info(TAG, " remoteException:e:" + e.getMessage());
            return Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
        }
    }

    @Override
    public void ReportTitanProfile(final int type, final String reportJson, final boolean needReport) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "ReportTitanProfile type:%d, reportMap:%s needReport:%s", type, reportJson == null ? "null" : reportJson, needReport);
                if (reportJson != null) {
                    //long Connect & ping & push & ConnectInfo  profile
                    try {
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(reportJson, TitanTaskReportStructure.class);
                        TitanRecordUtil.recordConnectInfo(type,titanTaskReportStructure);
                        TitanRecordUtil.recordPing(type,titanTaskReportStructure);
                        TitanRecordUtil.recordPush(type,titanTaskReportStructure);
                    }
                    catch (Throwable throwable) {
                        Logger2.error(TAG, "ReportTitanProfile: NetLog Exception:" + SafeCollections.getStackTraceString(throwable));
                    }

                    if (type == 15) {
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(reportJson, TitanTaskReportStructure.class);

                        try {
                            // The error code defaults to -1 when the values have no error_code.
                            String errorMsg = "";
                            long errCode = -1;
                            final Map<String, String> tags = new HashMap<>();
                            if (titanTaskReportStructure.tags != null) {
                                tags.putAll(titanTaskReportStructure.tags);
                            }
                            if (titanTaskReportStructure.fileds != null) {
                                // error_msg and error_code are taken out of the maps so they
                                // become the report's message and code instead of tags. A missing
                                // error_msg leaves the message null.
                                errorMsg = titanTaskReportStructure.fileds.remove("error_msg");
                                tags.putAll(titanTaskReportStructure.fileds);
                            }
                            if (titanTaskReportStructure.values != null) {
                                final Long errCodeLong = titanTaskReportStructure.values.remove("error_code");
                                if (errCodeLong != null) {
                                    // A Long is narrowed with an int cast when passed to
                                    // errorReport, so codes outside the int range wrap around.
                                    errCode = errCodeLong;
                                }
                                // The remaining numeric values become string tags, and entries
                                // with a null key or value are dropped. Example: values
                                // {error_code: 7, cost: 12} give code 7 and tag cost="12".
                                for (final Map.Entry<String, Long> entry : titanTaskReportStructure.values.entrySet()) {
                                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                                        tags.put(entry.getKey(), String.valueOf(entry.getValue()));
                                    }
                                }
                            }
                            Titan.getReporter().errorReport(1, (int) errCode, errorMsg, tags);
                        } catch (Throwable e) {
                            Logger2.error(TAG, "ReportTitanProfile:Exception:" + SafeCollections.getStackTraceString(e));
                        }
                    } else if (type == 16) {
                        //long detail profile
                        TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(reportJson, TitanTaskReportStructure.class);
                        try {

                            if (titanTaskReportStructure != null) {
                                ConnectDetailModel connectDetailModel = new ConnectDetailModel();
                                if (titanTaskReportStructure.tags != null) {
                                    // Missing tags fall back to "0" for the code and "-1" for both
                                    // ground states. Missing cost values fall back to 0.
                                    connectDetailModel.errorCode = (titanTaskReportStructure.tags.get("t_code") != null ? titanTaskReportStructure.tags.get("t_code") : "0");
                                    connectDetailModel.startGround = (titanTaskReportStructure.tags.get("t_startground") != null ? titanTaskReportStructure.tags.get("t_startground") : "-1");
                                    connectDetailModel.endGround = (titanTaskReportStructure.tags.get("t_endground") != null ? titanTaskReportStructure.tags.get("t_endground") : "-1");
                                }

                                if (titanTaskReportStructure.values != null) {
                                    connectDetailModel.tvDnsCost = (titanTaskReportStructure.values.get("tv_dns") != null ? titanTaskReportStructure.values.get("tv_dns") : 0);
                                    connectDetailModel.tvTcpCost = (titanTaskReportStructure.values.get("tv_tcp") != null ? titanTaskReportStructure.values.get("tv_tcp") : 0);
                                    connectDetailModel.tvSessionCost = (titanTaskReportStructure.values.get("tv_session") != null ? titanTaskReportStructure.values.get("tv_session") : 0);
                                }
                                Titan.getAppDelegate().getBizFuncDelegate().onConnectDetailReport(connectDetailModel);

                            } else {
                                Logger2.error(TAG, "titanTaskReportStructure tag/values is null! not report");
                            }

                        } catch (Exception e) {
                            Logger2.error(TAG, "ReportTitanProfile:Exception:" + SafeCollections.getStackTraceString(e));
                        }

                    } else {
                        int subType = TitanReportHelper.convertProfileType2SubType(type,true);
                        try {
                            TitanTaskReportStructure titanTaskReportStructure = JSONFormatUtils.fromJson(reportJson, TitanTaskReportStructure.class);
                            // The scene report is sent only for a positive sub type with
                            // needReport set. The business report goes out whenever parsing
                            // succeeded.
                            if (subType > 0 && titanTaskReportStructure != null && needReport) {
                                Titan.getReporter().titanSceneReport(3, subType, titanTaskReportStructure.tags, titanTaskReportStructure.fileds, null, titanTaskReportStructure.values);
                            }
                            if (titanTaskReportStructure != null) {
                                Titan.getAppDelegate().getBizFuncDelegate().bizReportFromTitan(type, titanTaskReportStructure.tags, titanTaskReportStructure.fileds, titanTaskReportStructure.values);
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "ReportTitanProfile:Exception:" + SafeCollections.getStackTraceString(e));
                        }

                    }
                }
            }
        });

    }

    @Override
    public HashMap<String,String> GetCustomHeaders() {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            hashMap.putAll(customHeaders);
            Logger2.info(TAG, "GetCustomHeaders:%s", hashMap.toString());
        } catch (Throwable e) {
            Logger2.error(TAG, "GetCustomHeaders:%s", SafeCollections.getStackTraceString(e));
        }
        return hashMap;
    }

    @Override
    public void OnTitanReportPush(TitanPushProfile profile) {
        Logger2.info(TAG, "OnTitanReportPush profile:%s", (profile == null ? "null" : profile.toString()));
        TitanTaskInfoHandler titanTaskInfoHandler =  findTaskInfoHandler(packageName);
        if (titanTaskInfoHandler == null) {
            Logger2.error(TAG,"titanTaskInfoHandler is null");
            return;
        }

        if (profile != null ) {
            try {
                titanTaskInfoHandler.handlePushProfile(new Gson().toJson(profile));
            } catch (RemoteException e) {
                Logger2.error(TAG, "OnTitanReportPush failed! e:%s", e.toString());
            }
        }
    }

    @Override
    public void OnTitanError(final TitanError titanError) {

        Logger2.info(TAG, "OnTitanError error:%s", titanError == null ? "null" : titanError.toString());

        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                if (titanError != null) {
                    final Map<String, String> tags = new HashMap<String, String>();
                    if (titanError.errorCode == 622 || titanError.errorCode == 623 || titanError.errorCode == 624) {
                        boolean clearAccessToken = false;
                        synchronized (appinfoLock) {
                            //重新获取appinfo
                            cacheAppinfo  = GetTitanAppInfoNoCache();
                            if (cacheAppinfo != null) {
                                SafeCollections.mapPut(tags, "access_token", AccessTokenMasker.mask(cacheAppinfo.accessToken));
                                SafeCollections.mapPut(tags, "uid", cacheAppinfo.uid);
                                //设置了并且相等才清理accessToken
                                clearAccessToken = !TextUtils.isEmpty(cacheAppinfo.accessToken) && SafeCollections.safeEquals(cacheAppinfo.accessToken, titanError.errorMsg);
                                if (clearAccessToken) {
                                    Logger2.warn(TAG, "accessToken %s is same as errorMsg, clear uid and accessToken", AccessTokenMasker.mask(cacheAppinfo.accessToken));
                                    cacheAppinfo.accessToken = "";
                                    cacheAppinfo.uid = "";
                                    if (!TextUtils.isEmpty(titanError.errorMsg)) {
                                        badAccessToken = titanError.errorMsg;
                                    }
                                }
                                // Native is told about the change for every matching code once the
                                // provider returned info, whether or not the token was cleared.
                                TitanLogic.onAppInfoChange();
                            } else {
                                Logger2.warn(TAG, "OnTitanError GetTitanAppInfo null");
                                // With no app info from the provider at all, the error is still
                                // treated as a cleared token, so the listener runs and report 101
                                // is sent.
                                clearAccessToken = true;
                            }

                        }
                        if (clearAccessToken) {
                            Titan.getTitanTokenErrorListener().onTitanTokenError(titanError.errorCode, titanError.errorMsg);
                            Titan.getReporter().errorReport(1, 101, "" + titanError.errorCode, null);
                        } else {
                            Titan.getReporter().errorReport(1, 102, "" + titanError.errorCode, null);
                        }

                    }

                    //直接上报到titan error中
                    SafeCollections.mapPut(tags, "error_code", "" + titanError.errorCode);
                    SafeCollections.mapPut(tags, "error_msg", "" + titanError.errorMsg);
                    Titan.getReporter().titanSceneReport(1, 1, null, tags, null, null);
                }
            }
        });

    }

    @Override
    public void ReportTitanSession(final String host, final int reqType, final int errorType, final int errorCode, final String ip, final int port, final int cost) {
        pushHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "ReportTitanSession reqType:%d, errType:%d, errCode:%d, ip:%s, port:%d, cost:%d", reqType, errorType, errorCode, ip, port, cost);
                final Map<String, String> tags = new HashMap<String, String>();
                final Map<String, Float> levels = new HashMap<String, Float>();
                SafeCollections.mapPut(tags, "host", host);
                SafeCollections.mapPut(tags, "new_proto", "true");
                SafeCollections.mapPut(tags, "req_type", "" + reqType);
                SafeCollections.mapPut(tags, "error_type", "" + errorType);
                SafeCollections.mapPut(tags, "error_code", "" + errorCode);
                SafeCollections.mapPut(tags, "ip", ip);
                SafeCollections.mapPut(tags, "port", "" + port);
                SafeCollections.mapPut(levels, "cost", new Float(cost));
                EventTracker.getInstance().report(4L, tags, levels);
            }
        });
    }

    @Override
    public String GetAppFilePath() {
        if (context == null) {
            return null;
        }

        try {
           File filesDir = context.getFilesDir();

            if (!filesDir.exists()) {
                filesDir.createNewFile();
            }

            return filesDir.toString();
        } catch (Exception e) {
            Logger2.error(TAG, "", e);
        }

        return null;
    }
    @Override
    public void ReportTask(String taskInfo) {

        TitanTaskInfoHandler taskInfoHandler = findTaskInfoHandler(packageName);
        if (taskInfoHandler == null) {
            Logger2.error(TAG, "taskInfoHandler is null, info:%s", taskInfo);
            return;
        }
        try {
            taskInfoHandler.handle(taskInfo);
        } catch (RemoteException e) {
            Logger2.error(TAG,"report task info failed!");
        }
    }

    @Override
    public String GetDowngradeKeyList() throws RemoteException {
        return TitanLogic.getDowngradeKeyList();
    }

    @Override
    public void registerPushMessageFilter(final TitanPushMessageFilter filter, final String procName) throws RemoteException {
        // 检查传进来的filter
        if (filter == null) {
            Logger2.warn(TAG, "registerPushMessageFilter is null return!");
            return;
        }

        String procName2 = procName;
        if (TextUtils.isEmpty(procName)) {
            procName2 = String.valueOf(System.currentTimeMillis());
        }
        for (final Iterator<PushMessageFilterEntry> it = filters.iterator(); it.hasNext(); ) {
            final PushMessageFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName2)) {
                // remove directly before read
                Logger2.warn(TAG, "registerPushMessageFilter:procName:%s will be replace", procName2);
                it.remove();
                break;
            }
        }

        final PushMessageFilterEntry entry = new PushMessageFilterEntry(filter, procName2);
        filters.add(entry);
        Logger2.info(TAG, "registerPushMessageFilter:procName:%s", procName2);
    }

    @Override
    public void unregisterPushMessageFilter(final String procName) throws RemoteException {

        if (TextUtils.isEmpty(procName)) {
            Logger2.info(TAG, "unregisterPushMessageFilter procName is null");
            return;
        }

        for (final Iterator<PushMessageFilterEntry> it = filters.iterator(); it.hasNext(); ) {
            final PushMessageFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger2.warn(TAG, "unregisterPushMessageFilter:%s will be remove", procName);
                it.remove();
                break;
            }
        }
        Logger2.info(TAG, "unregisterPushMessageFilter:%s", procName);
    }

    @Override
    public void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String procName) throws RemoteException {
        // 检查传进来的filter
        if (filter == null) {
            Logger2.warn(TAG, "registerMultiMessageFilter is null return!");
            return;
        }

        String procName2 = procName;
        if (TextUtils.isEmpty(procName)) {
            procName2 = String.valueOf(System.currentTimeMillis());
        }
        for (final Iterator<MulticastMsgFilterEntry> it = multicastMsgFilters.iterator(); it.hasNext(); ) {
            final MulticastMsgFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName2)) {
                // remove directly before read
                Logger2.warn(TAG, "registerMultiMessageFilter:procName:%s will be replace", procName2);
                it.remove();
                break;
            }
        }

        final ServiceStub.MulticastMsgFilterEntry entry = new ServiceStub.MulticastMsgFilterEntry(filter, procName2);
        multicastMsgFilters.add(entry);
        Logger2.info(TAG, "registerMultiMessageFilter:procName:%s", procName2);

    }

    @Override
    public void unregisterMultiMessageFilter(final String procName) throws RemoteException {
        if (TextUtils.isEmpty(procName)) {
            Logger2.info(TAG, "unregisterMultiMessageFilter procName is null");
            return;
        }

        for (final Iterator<MulticastMsgFilterEntry> it = multicastMsgFilters.iterator(); it.hasNext(); ) {
            final MulticastMsgFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger2.warn(TAG, "unregisterMultiMessageFilter:%s will be remove", procName);
                it.remove();
                break;
            }
        }
        Logger2.info(TAG, "unregisterMultiMessageFilter:%s", procName);
    }

    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) {
        TitanLogic.setMulticastGroupList(groupInfos);
    }

    @Override
    public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList refreshGroupInfoList) throws RemoteException {
        Logger2.info(TAG, "setOnRefreshGroupInfoList:" + (refreshGroupInfoList != null ? refreshGroupInfoList.getClass() : "null"));
        this.refreshGroupInfoList = refreshGroupInfoList;
    }

    @Override
    public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) {
        Logger2.info(TAG, "setGetDowngradeConfigInterface:" + (getDowngradeConfigInterface != null ? getDowngradeConfigInterface.getClass() : "null"));
        this.getDowngradeConfigInterface = getDowngradeConfigInterface;
    }

    @Override
    public void SetHostIpConfig(final String host, final int[] ports, final String[] ips, final boolean isDebugPunish) throws RemoteException {
        TitanLogic.setHostIpConfig(host,ports,ips,isDebugPunish);
    }

    @Override
    public void SetHostDebugIpConfig(final String host, final int[] ports, final String[] ips, final boolean isDebugPunish) throws RemoteException {
        TitanLogic.setHostIpConfig(TextUtils.isEmpty(host) ?  TitanLogic.MAIN_LONG_LINK_HOST : host,ports,ips,isDebugPunish);
    }

    @Override
    public void onChangeCustomHeaders(final Map configHeaders) throws RemoteException {
        try {
            if (configHeaders != null && configHeaders.size() > 0) {
                final HashMap<String, String> headers = (HashMap<String,String>)configHeaders;
                Logger2.info(TAG, "onChangeConfigHeaders:%s", headers);
                customHeaders.putAll(headers);
            }

        } catch (Throwable e) {
            Logger2.error(TAG, "onChangeConfigHeaders:%s", SafeCollections.getStackTraceString(e));
        }
    }

    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) throws RemoteException {

        TitanLogic.SetDowngradeConfig(downgradeConfig);

    }

    private void doDispatcherExtensionHeaders(final String mspsJson) {

        ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> mspsHeaders = null;
                try {
                    mspsHeaders = JSONFormatUtils.fromJsonWithType(mspsJson, new TypeToken<Map<String, String>>() {});
                } catch (Exception e) {
                    Logger2.error(TAG,"parse to map error:%s mspsJson:%s",SafeCollections.getStackTraceString(e),mspsJson);
                }
                if (mspsHeaders == null) {
                    Logger2.error(TAG,"doDispatcherExtensionHeaders mspsJson:%s",mspsJson);
                    return;
                }
                Logger2.info(TAG,"doDispatcherExtensionHeaders:%s", mspsHeaders.toString());
                if (SafeCollections.mapSize(mspsHeaders) > 0) {
                    for (final Map.Entry<String, String> stringEntry : mspsHeaders.entrySet()) {
                        String key = stringEntry.getKey();
                        boolean temp = false;
                        for (final ServiceStub.CustomHeadersFilterEntry entry : titanCustomHeadersFilters) {
                            try {
                                temp = entry.filterCustomHeaders(key,mspsHeaders);
                                if (temp) {
                                    break;
                                }
                            } catch (RemoteException e) {
                                Logger2.error(TAG,"key:%s,RemoteException:%s",key, e.getMessage());
                            }
                        }
                        if (!temp) {
                            //使用titan自己处理其中的逻辑
                            Logger2.warn(TAG,"key:%s, dispatcherExtensionHeaders by titan",key);
                            CustomHeaderHandler.handle(key,mspsHeaders);
                        }
                    }
                }
            }
        },2000);

    }

    @Override
    public void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String procName) throws RemoteException {
        // 检查传进来的filter
        if (filter == null) {
            Logger2.warn(TAG, "registerCustomHeaderFilter is null return!");
            return;
        }

        String procName2 = procName;
        if (TextUtils.isEmpty(procName)) {
            procName2 = String.valueOf(System.currentTimeMillis());
        }
        for (final Iterator<CustomHeadersFilterEntry> it = titanCustomHeadersFilters.iterator(); it.hasNext(); ) {
            final CustomHeadersFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName2)) {
                // remove directly before read
                Logger2.warn(TAG, "registerCustomHeaderFilter:procName:%s will be replace", procName2);
                it.remove();
                break;
            }
        }

        final ServiceStub.CustomHeadersFilterEntry entry = new ServiceStub.CustomHeadersFilterEntry(filter, procName2);
        titanCustomHeadersFilters.add(entry);
        Logger2.info(TAG, "registerCustomHeaderFilter:procName:%s", procName2);

    }

    @Override
    public void unregisterCustomHeaderFilter(String procName) throws RemoteException {

        if (TextUtils.isEmpty(procName)) {
            Logger2.info(TAG, "unregisterCustomHeaderFilter procName is null");
            return;
        }

        for (final Iterator<CustomHeadersFilterEntry> it = titanCustomHeadersFilters.iterator(); it.hasNext(); ) {
            final CustomHeadersFilterEntry entry = it.next();

            if (entry != null && TextUtils.equals(entry.procName, procName)) {
                Logger2.warn(TAG, "unregisterCustomHeaderFilter:%s will be remove", procName);
                it.remove();
                break;
            }
        }
        Logger2.info(TAG, "unregisterCustomHeaderFilter:%s", procName);

    }

    @Override
    public void registerTaskInfoHandler(TitanTaskInfoHandler titanTaskInfoHandler, String packageName) {
        if (titanTaskInfoHandler == null || TextUtils.isEmpty(packageName)) {
            Logger2.warn(TAG,"registerTaskInfoHandler is null,procMark:%s",packageName);
            return;
        }

      SafeCollections.mapPut(titanTaskInfoHandlerMaps, packageName, titanTaskInfoHandler );
        Logger2.info(TAG,"registerTaskInfoHandler:porcMark:%s",packageName);

    }

    /**
     * An empty key selects the handler registered under the host's package name. It returns null
     * when nothing matches.
     */
    public TitanTaskInfoHandler findTaskInfoHandler(String procMark) {


        if (TextUtils.isEmpty(procMark)) {
            Logger2.info(TAG,"findTaskInfoHandler procMark is null ,use mainTaskInfoHandler ");
            return SafeCollections.mapGet(titanTaskInfoHandlerMaps,packageName);
        }

        return SafeCollections.mapGet(titanTaskInfoHandlerMaps,procMark);

    }

    /**
     * Returns the first push filter whose process name equals the host's package name, or null
     * when the main process has not registered one.
     */
    public final PushMessageFilterEntry findMainProcPushFilter() {
        if (filters != null) {
            for(PushMessageFilterEntry pushMessageFilterEntry: filters) {
                if (TextUtils.equals(pushMessageFilterEntry.procName, packageName)) {
                    return pushMessageFilterEntry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first multicast filter registered under the host's package name, or null, in
     * which case OnMulticastData goes straight to the other processes' filters.
     */
    public final MulticastMsgFilterEntry findMainProcMulticastFilter() {
        if (multicastMsgFilters != null) {
            for(MulticastMsgFilterEntry entry: multicastMsgFilters) {
                if (TextUtils.equals(entry.procName, packageName)) {
                    return entry;
                }
            }
        }
        return null;
    }

}
