/*
 * Binds this process to a separate remote network service over Android binder IPC and forwards
 * calls to it through one shared instance per process. When a call arrives while unbound, it
 * starts a throttled bind through relateService. Some calls first store their arguments in fields
 * that onServiceConnected replays once the binder arrives; the rest are dropped with a log. Binder
 * stubs held in fields receive the remote side's callbacks for push, multicast, headers, status,
 * group refresh and downgrade config. The main-process flag decides which stubs are registered and
 * which calls are forwarded.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ConnectionInfoChangeListener;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.TitanInitDetailModel;
import com.valdanor.basiccomponent.titan.TitanInitDetailMonitor;
import com.valdanor.basiccomponent.titan.loader.NativeEnvironmentChecker;
import com.valdanor.basiccomponent.titan.status.TitanStatusStore;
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
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.customheader.CustomHeaderHandler;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.multiconnect.TitanMultiConnectStatusDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basiccomponent.titan.MultiConnectStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The proxy is its own ServiceConnection, so the same object is passed to bindService and
 * unbindService and receives the connect and disconnect callbacks.
 */
public class TitanServiceRemoteProxy implements ServiceConnection, ITitanServiceProxy {
    private String clientKey = "";
    private static final String TAG = "TitanServiceRemoteProxy";
    private String packageName;
    private String serviceClassName;
    /**
     * Null means no usable binder. onServiceConnected sets it. destroy, onServiceDisconnected and
     * a failed connect setup clear it. Every forwarding method checks it before calling out.
     */
    private TitanService titanService = null;
    /**
     * Holds the application context when init can get one, otherwise the context passed to init.
     * Binding, unbinding and stopping the service all go through it.
     */
    private Context context;
    private volatile Pair<String, TitanTaskInfoHandler> taskInfoHandler; //保存 setTaskInfoHandler 的参数,以在远端 service 连接成功后,回调这些参数
    private static final String SERVICE_CLASS_NAME = "com.valdanor.basiccomponent.titan.service.ServiceNative";
    /**
     * onServiceConnected reads this flag to decide which main-process-only registrations to make,
     * so setIsMainProcess must be called before the binder connects.
     */
    private boolean isMainProcess = false;
    private static final long VERSION_CODE = 10331;
    private Map<Integer, TaskWrapper> taskWrappers = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap<String, String>();
    private String extraInfo = "";
    /**
     * Holds the last value given to setForeground. In the main process, onServiceConnected replays
     * it so the remote side learns the state after a late bind.
     */
    private boolean isForeground = false;
    /**
     * Copy-on-write lets listeners be added or removed while the status callback iterates the list
     * on a binder thread, with no concurrent modification failure.
     */
    private List<ConnectionStatusChangeListener> connectionStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Wall-clock milliseconds of the last bind attempt. relateService refuses a new attempt within
     * 60 seconds of it, and resetting it to 0 allows the next attempt at once.
     */
    private long lastBindTimestamp = 0;
    /**
     * Replayed to the service after each main-process connect by applyDowngradeConfig. init only
     * overwrites it with a non-null value, while SetDowngradeConfig stores whatever it receives.
     */
    private TitanDowngradeConfig downgradeConfig;
    /**
     * Only the remote connection status callback updates this, after mapping the raw status
     * through TitanUtil.parseConnectStatus. Until the first callback it stays
     * LONGLINK_STATUS_UNKNOWN.
     */
    private int longLinkStatus = Titan.LONGLINK_STATUS_UNKNOWN;
    /**
     * Becomes true only after init passes the native environment check. While it is false,
     * relateService returns at once, so no bind is ever attempted.
     */
    private boolean initialized = false;
    private boolean pushLogOpen = false;
    private ITitanPushMessageStatusListener pushMessageStatusListener = ITitanPushMessageStatusListener.PLACE_HOLDER;
    private TitanNetworkConfig networkConfig;
    /**
     * Only onAppinfoChange changes this value and nothing sets it back to -1, so once it is set,
     * every later reconnect replays the app info change.
     */
    private int appInfoStatus = -1; // 不为 -1 时, onServiceConnected 会重新调用 onAppInfoChange
    private int[] hostPorts;
    /**
     * Holds the IllegalStateException from the last failed startService or bindService, and a
     * later bind attempt that gets through clears it. setForeground uses it to lift the bind
     * throttle when the app comes back to the foreground.
     */
    private IllegalStateException lastBindException = null;
    /**
     * The record, unrecord and refresh paths in this class all run inside runnables posted to the
     * work handler, so those accesses stay on one thread.
     */
    private HashMap<Integer, HashMap<String, Boolean>> multicastGroups = new HashMap<>();//<bizType,<groupId,needPush>>

    //多链接
    private MultiConnectStatusListener multiConnectStatusListener = new MultiConnectStatusListener.Stub() {
        @Override
        public void onConnectionChange(int linkType, int status, String extraInfo) throws RemoteException {
            // Runs on a binder thread whenever the remote service reports a multi-link change, and
            // hands the values unchanged to the multi-connect dispatcher.
            Logger.i(TAG, "MultiConnectStatusListener:type:%d status:%d extraInfo:%s", linkType, status, extraInfo);
            TitanMultiConnectStatusDispatcher.dispatchConnectStatus(linkType, status, extraInfo);
        }
    };

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialization guarantees exactly one instance across threads.
     */
    private static class InstanceHolder {
        private static final TitanServiceRemoteProxy instance = new TitanServiceRemoteProxy();
    }

    public final static TitanServiceRemoteProxy getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * One worker thread and handler shared by all posted work in this class, created lazily by
     * getWorkHandler.
     */
    private static Handler workHandler;
    private static final Object workHandlerLock = new Object();

    /**
     * Lets callers create the worker thread ahead of time so the first posted task does not pay
     * for thread start-up.
     */
    public static void preLoadWorkHandler() {
        getWorkHandler();
    }

    private static Handler getWorkHandler() {
        // The outer check skips locking once the handler exists. The inner check under the lock
        // stops two racing callers from each starting a HandlerThread.
        if (workHandler == null) {
            synchronized (workHandlerLock) {
                if (workHandler == null) {
                    HandlerThread ht = new HandlerThread("Network#TitanProxy_worker_handler_thread");
                    ht.start();
                    workHandler = new Handler(ht.getLooper());
                }
            }
        }
        return workHandler;
    }

    /**
     * Rebuilds the full group list from multicastGroups and sends it in one call, replacing
     * whatever the service holds. The scene is only logged: 1 when the remote side asks for a
     * refresh, 2 after a connect.
     */
    private void refreshMulticastGroups(int scene) {
        MulticastGroupInfo[] multicastGroupInfos = getMulticastGroupInfos();
        SetMulticastGroupList(multicastGroupInfos);
        Logger.i(TAG, "scene:%d", scene);
    }

    private TitanServiceRemoteProxy() {
    }

    private TitanPushMessageFilter pushMessageFilter = new TitanPushMessageFilter.Stub() {
        @Override
        public boolean onRecvNew(int bizType, TitanPushBizInfo titanPushBizInfo) throws RemoteException {
            // An empty message id only skips the status listener notice; the message is still
            // dispatched below.
            if (!TextUtils.isEmpty(titanPushBizInfo.getMsgId())) {
                if (pushLogOpen) {
                    pushMessageStatusListener.onPushMsgHandled(titanPushBizInfo.getMsgId(), true);
                }
            } else {
                Logger.w(TAG, "onRecvNew msgid is empty, bizType:%d, msg:%s", bizType, titanPushBizInfo);
            }
            // The dispatcher's result goes back to the remote side as this client's handled flag.
            boolean ret = TitanPushDispatcher.handleMessage(bizType, titanPushBizInfo);
            // An unhandled push in the main process produces a custom tracking report that carries
            // the biz type.
            if (isMainProcess && !ret) {
                HashMap<String, String> map = new HashMap<>();
                SafeCollections.put(map, "bizType", String.valueOf(bizType));
                SafeCollections.put(map, "process", "main");
                EventTracker.customReporter().report(10401L, map);
            }
            Logger.d(TAG, "onRecvNew pushLogOpen:%s, bizType:%d, msg:%s, ret:%s", pushLogOpen, bizType, titanPushBizInfo, ret);
            return ret;
        }
    };

    private TitanCustomHeadersFilter customHeadersFilter = new TitanCustomHeadersFilter.Stub() {
        @Override
        public boolean onRecvCustomMaps(String host, Map customMaps) throws RemoteException {
            try {
                // Returns the header handler's result. It returns true when the host is empty,
                // when the map is null, or when the cast to HashMap or the handler throws (logged
                // in the catch).
                if (!TextUtils.isEmpty(host) && customMaps != null) {
                    Logger.i(TAG, "key:%s,onRecvCustomMaps :%s", host, customMaps != null ? customMaps.toString() : "");
                    return CustomHeaderHandler.handle(host, (HashMap<String, String>) customMaps);
                }
            } catch (Exception e) {
                Logger.e(TAG, "onRecvCustomMaps:%s", SafeCollections.getMessage(e));
            }
            return true;
        }
    };

    private TitanConnectionStatusChangeListener connectionStatusChangeListener = new TitanConnectionStatusChangeListener.Stub() {
        @Override
        public void onConnectionChange(int status, String extraMessage) throws RemoteException {
            Logger.i(TAG, "onConnectionChange status:%d, listener.size:%d", status, SafeCollections.size(connectionStatusListeners));
            TitanServiceRemoteProxy proxy = InstanceHolder.instance;
            // Only the first CONNECTING status stamps the monitor model, because later ones find a
            // non-zero timestamp.
            if (status == Titan.LONGLINK_STATUS_CONNECTING) {
                TitanInitDetailModel monitorModel = TitanInitDetailMonitor.getTitanInitDetailModel();
                if (monitorModel.firstTcpConnectingTs == 0) {
                    //为0说明首次收到链接中状态，然后记为当前时间
                    monitorModel.firstTcpConnectingTs = SystemClock.elapsedRealtime();
                }
            }
            // The cached status and the status store are updated before the listener loop.
            // isConnected and getLonglinkStatus therefore see the new value even when no listener
            // exists or extraMessage fails to parse.
            proxy.longLinkStatus = TitanUtil.parseConnectStatus(status);
            TitanStatusStore.getInstance().setConnectStatus(proxy.longLinkStatus);
            if (SafeCollections.size(connectionStatusListeners) != 0) {
                Iterator iterator = SafeCollections.iterator(connectionStatusListeners);
                while (iterator.hasNext()) {
                    ConnectionStatusChangeListener listener = (ConnectionStatusChangeListener) iterator.next();
                    if (null != listener) {
                        // The JSON is parsed inside each listener's try. If extraMessage is not
                        // valid JSON, every listener is skipped with a log and none is told about
                        // the status. A missing localPort is stored as "-1" and parsed back to -1
                        // for the socket callbacks.
                        try {
                            TitanStatusStore titanStatusStore = TitanStatusStore.getInstance();
                            JSONObject jsonObject = new JSONObject(extraMessage);
                            String localIp = jsonObject.optString("localIp", "");
                            int localPort = jsonObject.optInt("localPort", -1);
                            String remoteIp = jsonObject.optString("remoteIp", "");
                            String remotePort = jsonObject.optString("remotePort", "");
                            titanStatusStore.setlonglinkLocalIp(localIp);
                            titanStatusStore.setlonglinkLocalPort(String.valueOf(localPort));
                            titanStatusStore.setLongLinkRemoteIp(remoteIp);
                            titanStatusStore.setLongLinkRemotePort(remotePort);
                            listener.onConnectionChanged(proxy.longLinkStatus);
                            // Only the CONNECTED status also reports the local socket; other
                            // statuses just deliver the status value.
                            if (proxy.longLinkStatus == Titan.LONGLINK_STATUS_CONNECTED) {
                                listener.onLocalSocketChanged(titanStatusStore.getlonglinkLocalIp(), Integer.parseInt(titanStatusStore.getlonglinkLocalPort()));
                            }
                            // Listeners that also implement ConnectionInfoChangeListener receive
                            // both ends. The remote port is the raw string read from the JSON, not
                            // the stored copy.
                            if (listener instanceof ConnectionInfoChangeListener) {
                                ((ConnectionInfoChangeListener) listener).onInfoChanged(titanStatusStore.getlonglinkLocalIp(), Integer.parseInt(titanStatusStore.getlonglinkLocalPort()), titanStatusStore.getLongLinkRemoteIp(), remotePort);
                            }
                        } catch (Throwable e) {
                            Logger.e(TAG, "TitanConnectionStatusChangeListener e:%s", Log.getStackTraceString(e));
                        }
                    }
                }
            }
        }
    };

    private OnRefreshGroupInfoList refreshGroupInfoListener = new OnRefreshGroupInfoList.Stub() {
        @Override
        public void OnRefreshMulticastGroupList() throws RemoteException {
            // Posted to the worker so the binder thread returns at once and multicastGroups is
            // read on the same thread that writes it. Only the main process resends its groups.
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isMainProcess) {
                        refreshMulticastGroups(1);
                    }
                }
            });
        }
    };
    private GetDowngradeConfigInterface downgradeConfigInterface = new GetDowngradeConfigInterface.Stub() {
        @Override
        public TitanDowngradeConfig GetDowngradeConfig() throws RemoteException {
            // The remote service pulls the current config on demand. It comes from the registered
            // Titan listener at call time and may be null.
            TitanDowngradeConfig titanDowngradeConfig = Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
            Logger.i(TAG, "GetDowngradeConfigformtitanCall,isMainProcess:" + isMainProcess+"config:"+(titanDowngradeConfig!=null?titanDowngradeConfig.toString():"null"));
            return titanDowngradeConfig;
        }
    };

    private TitanMulticastMsgFilter multicastMsgFilter = new TitanMulticastMsgFilter.Stub() {
        @Override
        public boolean onRecvTitanMulticastMsg(int bizType, String groupId, TitanMulticastMsg msg) throws RemoteException {
            // The dispatcher's boolean goes back to the remote side as the handled flag for this
            // multicast message.
            return TitanMulticastDispatcher.dispatchMessage(bizType, groupId, msg);
        }
    };


    @Override
    public void init(final Context context, TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig, String clientKey) {

        // Start and end timestamps of each init phase are recorded in the shared monitor model so
        // slow start-up steps can be measured.
        TitanInitDetailModel monitorModel = TitanInitDetailMonitor.getTitanInitDetailModel();
        monitorModel.titanServiceRemoteProxyInitStartTs = SystemClock.elapsedRealtime();

        this.clientKey = clientKey;
        Context applicationContext = context.getApplicationContext();

        // getApplicationContext can return null when init runs before Application.onCreate. The
        // passed context is then kept as is.
        if (applicationContext == null) {
            Logger.i(TAG, "init maybe before Application.oncreate ,use params context");
            this.context = context;
        } else {
            this.context = applicationContext;
        }

        this.packageName = SafeCollections.getPackageName(context);
        this.serviceClassName = SERVICE_CLASS_NAME;

        this.networkConfig = networkConfig;

        monitorModel.loadSoAndInitNovaStartTs = SystemClock.elapsedRealtime();
        // Native loading and NovaWrapper setup happen only on the first successful init. Later
        // init calls skip them and record novaHasInit as 1.
        if (!initialized) {
            monitorModel.novaHasInit = 0;
            // On failure the method returns before initialized is set, so relateService stays
            // inert and nothing is bound until an init passes the check.
            if (!NativeEnvironmentChecker.check(context)) {
                monitorModel.loadSoFail = true;
                Logger.e(TAG, "titan service native create failed, load so failed");
                return;
            }
            // networkConfig and context inside these callbacks are captured parameters of this
            // first init call, so later init calls do not change them. getApplicationContext
            // instead reads the proxy's current context field.
            NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                @Override
                public Context getApplicationContext() {
                    return TitanServiceRemoteProxy.this.context;
                }

                @Override
                public StNovaSetupConfig getNovaConfig() {
                    if (networkConfig != null) {
                        return networkConfig.stNovaSetupConfig;
                    }
                    Logger.e(TAG, "NovaDefalultDelegate config is null");
                    return null;
                }

                @Override
                public StShardInfo getCurrentDefaultStShardInfo() {
                    return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                }

                @Override
                public boolean loadSo(String soPath) {
                    return Titan.getAppDelegate().getSoLoader().load(context, soPath);
                }

                @Override
                public void ReportNovaProfile(int nErr, Map<String, String> stringTags, Map<String, String> extraTags, Map<String, Long> longTags) {
                    Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(nErr, stringTags, extraTags, longTags);
                }
            });
            NovaWrapper.init();
        } else {
            monitorModel.novaHasInit = 1;
        }

        monitorModel.loadSoAndInitNovaEndTs = SystemClock.elapsedRealtime();

        this.initialized = true;

        // A null downgrade config keeps the previously stored one instead of clearing it.
        if (downgradeConfig != null) {
            this.downgradeConfig = downgradeConfig;
        }

        Logger.i(TAG, "init ServiceProxy, netConfig:%s, downgradeConfig:%s",
                this.networkConfig, this.downgradeConfig);

        // While unbound, this only starts a bind; all registrations then happen in
        // onServiceConnected. If already bound, the connection listeners are registered again
        // under the possibly new clientKey.
        if (titanService == null) {
            monitorModel.tryRelateServiceWhenInit = 1;
            monitorModel.relateServiceStartTs = SystemClock.elapsedRealtime();
            relateService();
            monitorModel.relateServiceEndTs = SystemClock.elapsedRealtime();
            monitorModel.titanServiceRemoteProxyInitEndTs = SystemClock.elapsedRealtime();
            return;
        } else {
            monitorModel.tryRelateServiceWhenInit = 0;
        }
        try {
            titanService.registerConnectionStatusChangeListener(connectionStatusChangeListener, this.clientKey);
            titanService.registerMultiConnectStatusListener(multiConnectStatusListener, this.clientKey);
        } catch (Exception e) {
            String error = "init Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
        monitorModel.titanServiceRemoteProxyInitEndTs = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isConnected() {
        // Unbound means false whatever the cached status is, and a bind is kicked off. Bound means
        // true only for the two session-done statuses.
        if (titanService == null) {
            relateService();
            return false;
        }
        return (this.longLinkStatus == Titan.LONGLINK_STATUS_SESSION_DONE_AUTH)
                || (this.longLinkStatus == Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH);
    }

    @Override
    public void destroy() {
        // Removes this client's filters from the service, then unbinds and stops the service.
        // lastBindTimestamp is left unchanged, so a call within 60 seconds of the last bind
        // attempt will not rebind.
        if (titanService != null) {
            try {
                titanService.unregisterPushMessageFilter(this.clientKey);
                titanService.unregisterMultiMessageFilter(this.clientKey);
                titanService.unregisterCustomHeaderFilter(this.clientKey);
                if(isMainProcess) {
                    Logger.i(TAG, "setOnRefreshGroupInfoList:destroy:null");
                    titanService.setOnRefreshGroupInfoList(null);
                }
            } catch (Exception e) {
                String error = "destroy Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }

            if (context != null) {
                context.unbindService(TitanServiceRemoteProxy.this);
                Intent service = new Intent().setClassName(packageName, serviceClassName);
                context.stopService(service);
            }
            titanService = null;
        }
        Logger.i(TAG, "proxy destroy performed");
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.i(TAG, "registerConnectionStatusChangeListener listener:%s", listener);
        // The new listener at once receives the cached status, which is LONGLINK_STATUS_UNKNOWN
        // before any remote callback. Adding the same listener twice makes it notified twice.
        if (listener != null) {
            connectionStatusListeners.add(listener);
            listener.onConnectionChanged(longLinkStatus);
        }
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger.i(TAG, "unregisterConnectionStatusChangeListener listener:%s", listener);
        if (listener != null) {
            connectionStatusListeners.remove(listener);
        }
    }

    @Override
    public void setForeground(final boolean isForeground) {
        Logger.i(TAG, "setForeground, isForeground:%b, mIsForeground:%b,isFromMainProcess:%b", isForeground, this.isForeground, isMainProcess);
        this.isForeground = isForeground;
        // A return to the foreground after a bind failed with IllegalStateException zeroes the
        // throttle timestamp, so the relateService call below can retry at once.
        if (isForeground && lastBindException != null) {
            lastBindTimestamp = 0;
            Logger.i(TAG, "enter foreground ,reset relateTimestamp");
        }
        // Other processes only store the flag and never forward it, since onServiceConnected also
        // replays it only in the main process.
        if (isMainProcess)
        {
            try {
                // While unbound, the stored flag is sent later by onServiceConnected, so returning
                // here loses nothing.
                if (titanService == null) {
                    relateService();
                    return;
                }
                this.doSetForeground(this.isForeground);
            } catch (Exception e) {
                String error = "setForeground Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        } else {
            Logger.i(TAG, "ignore this setForeground!");
        }
    }

    private boolean isAsyncInterfaceEnabled(){
        // Only the exact string "true" enables the asynchronous path. The default "false" keeps
        // the synchronous call.
        return SafeCollections.equal("true", AbTestManager.getValue("ab_enable_async_titan_interface_66800", "false"));
    }

    private void doSetForeground(final boolean isForeground) {
        // The async runnable checks titanService again when it runs, since a disconnect may clear
        // it in the meantime. Failures on either path are only logged, not reported.
        if (isAsyncInterfaceEnabled()) {
            Logger.i(TAG, "hit:async:doSetForeground:%s", isForeground);
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (titanService != null) {
                        try {
                            titanService.setForeground(isForeground ? 1 : 0);
                        } catch (Exception e) {
                            Logger.i(TAG, "doSetForeground:e:%s", SafeCollections.getMessage(e));
                        }
                    }
                }
            });
        } else {
            if (titanService != null) {
                // The remote call takes an int: 1 for foreground, 0 for background.
                int flag = isForeground ? 1 : 0;
                try {
                    titanService.setForeground(flag);
                } catch (Exception e) {
                    Logger.i(TAG, "doSetForeground:e:%s", SafeCollections.getMessage(e));
                }
            }
        }
    }

    @Override
    public int getLonglinkStatus() {
        // With no binder this returns the fixed value 6 rather than the cached status, after
        // kicking off a bind.
        if (titanService == null) {
            relateService();
            return 6;
        }
        return longLinkStatus;
    }

    @Override
    public void onChangeCustomHeaders(HashMap<String, String> maps) {
        // A null map is ignored entirely and does not even trigger a bind.
        if (maps == null) {
            Logger.w(TAG, "onChangeConfigHeaders map is null ignore");
            return;
        }
        try {
            // Headers build up across calls and keys are never removed. ConcurrentHashMap rejects
            // null keys and values with an exception, and the catch lets the bind and forward
            // steps still run.
            customHeaders.putAll(maps);
        } catch (Throwable throwable) {
            Logger.e(TAG, "onChangeCustomHeaders:%s", SafeCollections.getMessage(throwable));
        }
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            // The full accumulated copy is sent, not just this call's entries. Example: with {a:1}
            // stored, passing {b:2} sends {a:1, b:2}.
            HashMap<String, String> m = new HashMap<>(customHeaders);
            titanService.onChangeCustomHeaders(m);
        } catch (Exception e) {
            String error = "onChangeCustomHeaders Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void SetForceIpv6(boolean isForceIpv6) {
        // Nothing is stored here, so a call made while unbound is lost after it triggers a bind.
        // The cname, suspend-wake and multicast-list forwards below behave the same way.
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.SetForceIpv6(isForceIpv6);
        } catch (Exception e) {
            String error = "SetForceIpv6 Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void OnHostCnameChange(String host, String cname, boolean isSuccess) {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.OnHostCnameChange(host, cname, isSuccess);
        } catch (Exception e) {
            String error = "OnHostCnameChange Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void OnHostCnameMapChange(HashMap<String, String> keyToCnameMap, boolean isSuccess) {
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.OnHostCnameMapChange(keyToCnameMap, isSuccess);
        } catch (Exception e) {
            String error = "OnHostCnameMapChange Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void OnSuspendWake() {
        if (titanService == null) {
            relateService();
            return;
        }

        try {
            titanService.OnSuspendWake();
        } catch (Exception e) {
            String error = "OnSuspendWake Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        // Sends the whole list in one call. refreshMulticastGroups uses this after a connect or a
        // remote refresh request.
        Logger.i(TAG, "multicastGroupInfos:" + (multicastGroupInfos != null ? Arrays.toString(multicastGroupInfos) : ""));
        try {
            if (titanService == null) {
                relateService();
                return;
            }
            titanService.SetMulticastGroupList(multicastGroupInfos);
        } catch (Exception e) {
            String error = "SetMulticastGroupList Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void MulticastEnterGroup(final int bizType, final String groupId, final boolean needPush) {
        // The work runs on the worker thread, so the caller never blocks on IPC and
        // multicastGroups is only written there.
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (titanService == null) {
                        relateService();
                        return;
                    }
                    titanService.MulticastEnterGroup(bizType, groupId, needPush);
                    // The group is recorded only after the remote call returns normally. A refresh
                    // after reconnect therefore resends only groups the service accepted.
                    if(isMainProcess) {
                        recordMulticastGroup(bizType, groupId, needPush);
                    }
                } catch (Exception e) {
                    String error = "MulticastEnterGroup Exception:" + Log.getStackTraceString(e);
                    reportError(error);
                    Logger.e(TAG, error);
                }
            }
        });
    }

    /**
     * 记录multicastGroup
     * @param bizType
     * @param groupId
     * @param needPush
     */
    private void recordMulticastGroup(int bizType, String groupId, boolean needPush) {
        // A null group id is never recorded, so it can never be resent on refresh.
        if(groupId == null) {
            Logger.i(TAG, "groupId is null");
            return;
        }
        HashMap<String , Boolean> groupInfos = multicastGroups.get(bizType);
        if(groupInfos == null){
            groupInfos = new HashMap<>();
            multicastGroups.put(bizType, groupInfos);
        }

        // The first needPush value for a group wins. Entering (1, "g", true) and then (1, "g",
        // false) keeps true.
        if(!groupInfos.containsKey(groupId)){
            groupInfos.put(groupId, needPush);
        }else{
            Logger.i(TAG, "has contain bizType:%d  groupId:%s", bizType, groupId);
        }
        Logger.i(TAG, "record:currentGroupInfos:" + multicastGroups.toString());
    }

    /**
     * 移除某个已经记录的multicastGroup
     * @param bizType
     * @param groupId
     */
    private void unrecordMulticastGroup(int bizType, String groupId) {
        // Removes one group. A biz type whose group map becomes empty is dropped too, so it no
        // longer takes part in rebuilds.
        if(multicastGroups.containsKey(bizType)){
            HashMap<String , Boolean> groupInfos = multicastGroups.get(bizType);
            if(groupInfos == null || groupId == null) {
                return;
            }
            groupInfos.remove(groupId);
            if(groupInfos.isEmpty()) {
                multicastGroups.remove(bizType);
            }
            Logger.i(TAG, "unrecord:currentGroupInfos:" + multicastGroups.toString());
        }
    }

    /**
     * Flattens the biz-type-to-groups map into one entry per group. Example: {1: {"a": true, "b":
     * false}} yields (1, "a", true) and (1, "b", false), in HashMap iteration order.
     */
    public MulticastGroupInfo[] getMulticastGroupInfos(){
        List<MulticastGroupInfo> multicastGroupInfos = new ArrayList<>();
        try {
            Iterator<Integer> iterator = multicastGroups.keySet().iterator();
            while (iterator.hasNext()){
                Integer bizType = iterator.next();
                if(bizType != null){
                    HashMap<String , Boolean> groupInfos = multicastGroups.get(bizType);
                    if(groupInfos != null){
                        for (String groupId : groupInfos.keySet()){
                            // Empty group ids are skipped, and a missing needPush value counts as
                            // true.
                            if(!TextUtils.isEmpty(groupId)){
                                Boolean needPush = groupInfos.get(groupId);
                                needPush = needPush == null ? true : needPush;
                                multicastGroupInfos.add(new MulticastGroupInfo(NullUnboxGuard.unboxInteger(bizType), groupId, NullUnboxGuard.unboxBoolean(needPush)));
                            }
                        }
                    }
                }
            }
        }catch (ClassCastException e){
            Logger.e(TAG, "e:%s", e.getMessage());
        }
        int size = SafeCollections.size(multicastGroupInfos);
        // With no groups, a zero-length array is returned, never null.
        if(size == 0){
            return new MulticastGroupInfo[size];
        }
        return multicastGroupInfos.toArray(new MulticastGroupInfo[size]);
    }

    @Override
    public void MulticastLeaveGroup(final int bizType, final String groupId) {
        // Only the main process leaves groups; in other processes this call does nothing.
        if (isMainProcess) {
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (titanService == null) {
                            relateService();
                            return;
                        }
                        titanService.MulticastLeaveGroup(bizType, groupId);
                        if(isMainProcess) {
                            unrecordMulticastGroup(bizType, groupId);
                        }
                    } catch (Exception e) {
                        String error = "MulticastLeaveGroup Exception:" + Log.getStackTraceString(e);
                        reportError(error);
                        Logger.e(TAG, error);
                    }
                }
            });
        }
    }

    @Override
    public List<String> GetDowngradeKeyList() {
        Logger.i(TAG, "GetDowngradeKeyList");
        try {
            if (titanService == null) {
                relateService();
                return null;
            }
            String json = titanService.GetDowngradeKeyList();
            if (TextUtils.isEmpty(json)) {
                Logger.w(TAG, "GetDowngradeKeyList %s", json);
                return null;
            }
            return new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            String error = "GetDowngradeKeyList Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
            return null;
        }
    }

    /**
     * Formats parallel arrays as "key=value;" pairs. Keys ["a","b"] with [true,false] give
     * "a=true;b=false;". Null or mismatched arrays produce a short marker string instead.
     */
    private static String joinKeyValues(String[] keys, boolean[] ons) {
        if (keys == null && ons == null) {
            return "null kv";
        }
        if (keys != null && ons != null) {
            int len = keys.length;
            int len2 = ons.length;
            if (len != len2) {
                return "kv size mismatch";
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < keys.length; ++i) {
                builder.append(keys[i]);
                builder.append("=");
                builder.append(ons[i]);
                builder.append(";");
            }
            return builder.toString();
        }
        return "key or values null";
    }

    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) {
        try {
            Logger.i(TAG, "SetDowngradeConfig config:%s", titanDowngradeConfig);
            // The config is stored before the binder check, so onServiceConnected's
            // applyDowngradeConfig delivers it after a late bind in the main process.
            this.downgradeConfig = titanDowngradeConfig;
            if (titanService == null) {
                relateService();
                return;
            }
            titanService.SetDowngradeConfig(titanDowngradeConfig);
            Logger.i(TAG, "SetSessionDowngrade succ");
        } catch (Exception e) {
            String error = "SetDowngradeConfig Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> info) {
        // Incomplete pairs are rejected before storing. A valid pair replaces the previous one and
        // is registered again after every reconnect.
        if (info == null || info.first == null || info.second == null) {
            Logger.e(TAG, "TitanTaskInfoHandler is null");
            return;
        }
        this.taskInfoHandler = info;
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.registerTaskInfoHandler(info.second, info.first);
        } catch (Exception e) {
            String error = "setTaskInfoHandler failed! e:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public long startApi(final TitanApiRequest req, final ITitanApiIPCCallBack cb, final String defaultIp) throws TitanApiException {
        // Returns the task id from the service. Every failure is thrown instead of returned:
        // invalid arguments, no binder (which also kicks a bind, so the caller must retry), or a
        // remote error wrapped in TitanServiceRemoteExeption.
        if (req == null) {
            Logger.e(TAG, "req is null, return.");
            throw new InvalidParamException("req is null.");
        }
        if (cb == null) {
            Logger.e(TAG, "cb is null, return, req:%s", req.toString());
            throw new InvalidParamException("callback is null.");
        }
        if (titanService == null) {
            Logger.e(TAG, "service is null, req:%s", req.toString());
            relateService();
            throw new TitanServiceNotReadyException("service is null.");
        } else {
            try {
                return titanService.startApi(req, cb, defaultIp);
            } catch (Exception e) {
                String error = "startApi, req:" + req.toString() + " Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
                throw new TitanServiceRemoteExeption("remote exception", e);
            }
        }
    }

    @Override
    public void cancelTask(final long taskId) {
        Logger.i(TAG, "cancelTask, reqId:%d", taskId);
        // No bind is attempted and nothing is stored, so a cancel made while unbound is lost.
        // reportAppEvent, makesureLongLinkConnected and both host IP config methods behave the
        // same way.
        if (titanService == null) {
            Logger.e(TAG, "service is null, reqId:%s", taskId);
        } else {
            try {
                titanService.cancelTask(taskId);
            } catch (Exception e) {
                String error = "cancelTask, reqId:" + taskId + " Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
    }

    @Override
    public void reportAppEvent(ETitanAppEventType eventType, int bizType, String evnetData) {
        Logger.i(TAG, "reportAppEvent, eventType:%s, bizType:%d", eventType, bizType);
        if (titanService == null) {
            Logger.e(TAG, "service is null, eventType:%s, bizType:%d", eventType, bizType);
            return;
        } else {
            try {
                // The enum crosses IPC as its int value from getValue.
                titanService.reportAppEvent(eventType.getValue(), bizType, evnetData);
            } catch (Exception e) {
                String error = "reportAppEvent, bizType:" + bizType + " Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
    }

    @Override
    public void confirmPush(int bizLogicType, String msgId, String extra) {

        Logger.i(TAG, "confirmPush, pushLogOpen:%s, bizType:%d, msgId:%s", pushLogOpen, bizLogicType, msgId);
        // The local status listener is told before the binder check, so it sees the confirm even
        // when the remote call is skipped. A null msgId reaches it as "null".
        if (pushLogOpen) {
            pushMessageStatusListener.onPushMsgConfirmed("" + msgId, true);
        }
        if (titanService == null) {
            Logger.e(TAG, "service is null, msgId:%s", msgId);
            return;
        } else {
            try {
                titanService.confirmPush(bizLogicType, msgId, extra);
            } catch (Exception e) {
                String error = "confirmPush, msgId:" + msgId + " Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
    }

    @Override
    public void setPushLogOpen(final boolean pushLogOpen) {
        Logger.i(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", pushLogOpen, this.pushLogOpen);
        // The flag is stored on every path, even when the remote call throws. onServiceConnected
        // sends it only when it is true, so a false value set while unbound is not sent on
        // reconnect.
        if (titanService == null) {
            Logger.e(TAG, "setPushLogOpen service is null");
            this.pushLogOpen = pushLogOpen;
            return;
        } else {
            try {
                titanService.setPushLogOpen(pushLogOpen);
            } catch (Exception e) {
                String error = "setPushLogOpen, open:" + pushLogOpen + " Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
        this.pushLogOpen = pushLogOpen;
    }

    @Override
    public void makesureLongLinkConnected() {
        Logger.i(TAG, "makesureLongLinkConnected");
        if (titanService == null) {
            Logger.e(TAG, "makesureLongLinkConnected service is null");
            return;
        } else {
            try {
                titanService.makesureLongLinkConnected();
            } catch (Exception e) {
                String error = "makesureLongLinkConnected, Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
    }

    @Override
    public boolean isPushLogOpen() {
        // Reports the local flag only; it is not read back from the service.
        return pushLogOpen;
    }

    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] backupIps, boolean isIpPublic) {
        Logger.i(TAG, "SetHostIpConfig, host:%s ports:%s backupIps:%s isLongLink:%s",
                host, Arrays.toString(ports), Arrays.toString(backupIps), isIpPublic);

        if (titanService == null) {
            Logger.e(TAG, "SetHostIpConfig service is null");
            return;
        } else {
            try {
                titanService.SetHostIpConfig(host, ports,
                        backupIps, isIpPublic);
            } catch (Exception e) {
                String error = "SetHostIpConfig, Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }

    }

    @Override
    public void SetHostDebugIpConfig(String host, int[] ports, String[] backupIps, boolean isIpPublic) {
        Logger.i(TAG, "SetHostDebugIpConfig, host:%s debugPorts:%s debugIps:%s isLongLink:%s",
                host, Arrays.toString(ports), Arrays.toString(backupIps), isIpPublic);
        if (titanService == null) {
            Logger.e(TAG, "SetHostDebugIpConfig service is null");
            return;
        } else {
            try {
                titanService.SetHostDebugIpConfig(host, ports,
                        backupIps, isIpPublic);
            } catch (Exception e) {
                String error = "SetHostDebugIpConfig, Exception:" + Log.getStackTraceString(e);
                reportError(error);
                Logger.e(TAG, error);
            }
        }
    }

    @Override
    public void onAppinfoChange() {
        // Marks that an app info change happened, so this and every later connect replay it, even
        // when the forward below fails.
        appInfoStatus = 1;
        if (titanService == null) {
            relateService();
            return;
        }
        try {
            titanService.onAppInfoChange();
        } catch (Exception e) {
            String error = "onAppinfoChange Exception:" + Log.getStackTraceString(e);
            reportError(error);
            Logger.e(TAG, error);
        }
    }

    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener pushMessageStatusListener) {
        Logger.i(TAG, "setTitanPushMessageStatusListener:%s", pushMessageStatusListener);
        // Replaces the default placeholder. The push paths call this listener only while
        // pushLogOpen is true.
        this.pushMessageStatusListener = pushMessageStatusListener;
    }

    /**
     * 进行 service 的绑定逻辑,防止在 titan 异常退出时死循环绑定
     */
    private void relateService() {
        // Without a successful init, context, packageName and the native layer may be unset, so no
        // bind is attempted.
        if (!initialized) {
            return;
        }

        if (titanService == null) {
            // Throttle example: a bind at 100000 ms blocks a call at 130000 ms (gap 30000), while
            // a call at 160001 ms (gap 60001) proceeds. The timestamp is set before binding, so a
            // failure also waits out the full minute.
            if (System.currentTimeMillis() - lastBindTimestamp > 60 * 1000
                    && context != null) {
                try {
                    lastBindTimestamp = System.currentTimeMillis();
                    Intent service = new Intent().setClassName(packageName, serviceClassName);
                    // Starting the service before binding keeps it running after an unbind, until
                    // destroy stops it. BIND_AUTO_CREATE creates it if it is not running yet.
                    context.startService(service);
                    long start = SystemClock.uptimeMillis();
                    if (!context.bindService(service, this, Context.BIND_AUTO_CREATE)) {
                        Logger.e(TAG, "remote titan service bind failed,newLogic:%s", true);
                    } else {
                        Titan.getAppDelegate().getBizFuncDelegate().onRelateService(start);
                        Logger.i(TAG, "remote titan service bind success, timestamp:%d,newLogic:%s", lastBindTimestamp, true);
                    }
                    lastBindException = null;
                } catch (IllegalStateException e) {
                    lastBindException = e;
                    Logger.e(TAG, "releate service IllegalStateException, e:%s", Log.getStackTraceString(e));
                } catch (Exception e) {
                    Logger.e(TAG, "releate service exception, e:%s", Log.getStackTraceString(e));
                }
            } else {
                Logger.i(TAG, "bindService too fast.,or context is null");
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The connection callback runs on the main thread. It wraps the binder, registers the
        // callback stubs, then replays every stored state before registering the status listeners
        // last.
        long start = System.currentTimeMillis();
        Titan.getAppDelegate().getBizFuncDelegate().onServiceConnected();
        Logger.i(TAG, "remote titan service connected, mIsForeground:%b", isForeground);
        try {
            titanService = TitanService.Stub.asInterface(service);
            if (titanService == null) {
                Logger.e(TAG, "service is null, when onServiceConnected");
                return;
            }
            // Every process registers its push and multicast filters under its clientKey. The
            // header filter, group refresh and downgrade config hooks are main-process only.
            titanService.registerPushMessageFilter(this.pushMessageFilter, this.clientKey);
            titanService.registerMultiMessageFilter(multicastMsgFilter, this.clientKey);
            if (isMainProcess) {
                titanService.registerCustomHeaderFilter(this.customHeadersFilter, this.clientKey);
                titanService.setOnRefreshGroupInfoList(refreshGroupInfoListener);
                titanService.setGetDowngradeConfigInterface(downgradeConfigInterface);
                getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMulticastGroups(2);
                    }
                });
            }
            Logger.i(TAG, "onServiceConnected setForeground:%s,isFromMainProcess:%s", this.isForeground, isMainProcess);
            if (isMainProcess) {
                doSetForeground(this.isForeground);
            }
            // The full header map is sent even when empty, so the service always gets this
            // process's current headers after a connect.
            HashMap<String, String> map = new HashMap<>(customHeaders);
            titanService.onChangeCustomHeaders(map);
            if (this.appInfoStatus != -1) {
                Logger.i(TAG, "onServiceConnected onAppInfoChange");
                titanService.onAppInfoChange();
            }
            if (taskInfoHandler != null) {
                titanService.registerTaskInfoHandler(taskInfoHandler.second, taskInfoHandler.first);
            }
            if (pushLogOpen) {
                Logger.i(TAG, "onServiceConnected pushLogOpen:%s", pushLogOpen);
                titanService.setPushLogOpen(pushLogOpen);
            }
            // The downgrade config is pushed from the worker thread, after the steps above have
            // been queued or sent.
            if (isMainProcess) {
                getWorkHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                applyDowngradeConfig();
                            }
                        });
            }
            titanService.registerConnectionStatusChangeListener(connectionStatusChangeListener, this.clientKey);
            titanService.registerMultiConnectStatusListener(multiConnectStatusListener, this.clientKey);
        } catch (Exception e) {
            // Any failure drops the binder reference, while the binding itself stays in place. The
            // next forwarding call goes back through relateService and its 60-second throttle.
            Logger.e(TAG, "onServiceConnected exception:%s", Log.getStackTraceString(e));
            titanService = null;
        }
    }

    private void applyDowngradeConfig() {
        // Reads titanService when the runnable runs. A failure, including one from a binder
        // cleared in the meantime, is caught and only logged.
        Logger.i(TAG, "onServiceConnected downgradeConfig:%s", this.downgradeConfig != null ? this.downgradeConfig.toString() : "null");
        // 发送配置改变事件
        if (downgradeConfig != null) {
            try {
                titanService.SetDowngradeConfig(downgradeConfig);
            } catch (Exception e) {
                Logger.e(TAG, "onServiceConnected  exception::%s", SafeCollections.getMessage(e));
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Resetting the throttle lets the next forwarding call rebind at once instead of waiting a
        // minute.
        lastBindTimestamp = 0;
        if (titanService != null) {
            // One A/B switch unbinds outright. Without it, a second switch optionally unregisters
            // this client's callbacks on the old binder, whose calls may throw and are then
            // reported.
            boolean unbindAb = AbTestManager.getAbTest().isFlowControl("ab_enable_unbind_when_titan_disconnected_65000", false);
            if (unbindAb) {
                try {
                    Logger.e(TAG, "onServiceDisconnected sence1:%s", name != null ? name.toString() : "null");
                    if (context != null) {
                        context.unbindService(TitanServiceRemoteProxy.this);
                        Logger.i(TAG, "onServiceDisconnected:unbindService");
                    }
                } catch (Throwable e) {
                    String error = "onServiceDisconnected exception:" + SafeCollections.getMessage(e);
                    reportError(error);
                    Logger.e(TAG, error);
                }
            } else {
                try {
                    Logger.e(TAG, "onServiceDisconnected sence2:%s", name != null ? name.toString() : "null");
                    boolean isUnRegister = AbTestManager.getAbTest().isFlowControl("ab_enable_unregister_when_titan_disconnected_65000", false);
                    if (isUnRegister) {
                        titanService.unregisterPushMessageFilter(this.clientKey);
                        titanService.unregisterMultiMessageFilter(this.clientKey);
                        titanService.unregisterCustomHeaderFilter(this.clientKey);
                        titanService.unregisterConnectionStatusChangeListener(this.clientKey);
                        titanService.unRegisterMultiConnectStatusListener(this.clientKey);
                        if (isMainProcess) {
                            Logger.i(TAG, "setOnRefreshGroupInfoList:disconnedted:null");
                            titanService.setOnRefreshGroupInfoList(null);
                        }
                    }
                } catch (Exception e) {
                    String error = "onServiceDisconnected exception:" + Log.getStackTraceString(e);
                    reportError(error);
                    Logger.e(TAG, error);
                }
            }
            // The binder reference is cleared on both branches, so later calls see the proxy as
            // unbound.
            titanService = null;
        }
        Logger.i(TAG, "remote titan service disconnected");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // Only logged; titanService is left as it is.
        Logger.i(TAG, "onBindingDied, name:%s", name);
    }

    @Override
    public void setIsMainProcess(boolean isMainProcess) {
        // Read by the push, header, foreground, multicast and connect paths. It should be set
        // before init so the first connect registers the main-process hooks.
        this.isMainProcess = isMainProcess;
    }

    private void reportError(String errorMsg) {
        // Every reported forwarding failure goes through here under a fixed module and error code.
        // The message usually carries the full stack trace.
        EventTracker.errorReporter().report(new ErrorReportParams.Builder()
                .setModule(30097)
                .setErrorCode(3)
                .setErrorMsg(errorMsg)
                .build());
    }
}
