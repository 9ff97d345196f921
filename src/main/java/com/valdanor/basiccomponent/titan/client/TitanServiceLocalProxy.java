/*
 * Runs the service interface inside the process that hosts the native service, as a lazily created
 * singleton. init asks TitanNative to create the service and keeps its stub. It then installs a
 * NovaDelegate built from the given context, the config and the app delegate, initializes
 * NovaWrapper, and pushes configs to the stub. Most other methods forward to that stub: a null
 * stub is logged and the call dropped, and a RemoteException is logged. Native callbacks come back
 * through handleConnectionStatusChange, forwardConnectStatus, handlePushMessage and
 * handleMulticastMessage. These update the cached connection status or hand the event to the push,
 * multicast and multi-connect dispatchers.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanService;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.multiconnect.TitanMultiConnectStatusDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.service.TitanNative;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * titan进程内的service代理
 */
public class TitanServiceLocalProxy implements ITitanServiceProxy {
    private static final String TAG = "TitanServiceLocalProxy";

    /**
     * Null until init gets a stub from TitanNative, and null again after destroy; every forwarding
     * method checks it first.
     */
    private TitanService service;
    /**
     * Kept so that init can read the force-IPv6 flag after initConfig; the NovaDelegate uses the
     * init parameter instead.
     */
    private TitanNetworkConfig networkConfig = null;
    /**
     * Copy-on-write, so a listener may register or unregister while handleConnectionStatusChange
     * is iterating without a ConcurrentModificationException. add accepts duplicates, so the same
     * listener added twice is notified twice, and one remove drops only one copy.
     */
    private List<ConnectionStatusChangeListener> connectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Mirrors the last value given to setPushLogOpen, whether or not the service accepted it.
     */
    private boolean pushLogOpen = false;

    /**
     * Starts as unknown, so isConnected is false until the first status callback arrives.
     */
    private int connectionStatus = Titan.LONGLINK_STATUS_UNKNOWN;

    private TitanServiceLocalProxy() {
    }

    /**
     * The holder class is loaded on the first call, so the instance is built lazily, and the JVM's
     * class initialization makes that creation happen once even under concurrent calls.
     */
    public static final TitanServiceLocalProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final TitanServiceLocalProxy INSTANCE = new TitanServiceLocalProxy();
    }

    /**
     * If TitanNative.create fails, the stub is left as it was, Nova is not set up and no config is
     * sent.
     */
    @Override
    public void init(final Context context, final TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig, String serviceClassName) {

        Logger2.info(TAG, "init config:%s, downgradeConfig:%s", config, downgradeConfig);
        networkConfig = config;

        if (TitanNative.getInstance().create(context)) {
            service = TitanNative.getInstance().getStub();
        } else {
            Logger2.error(TAG, "init but service is null");
        }

        if (null != service) {
            try {
                // Captures the init arguments: later Nova calls get this context and the config's
                // stNovaSetupConfig, and shard info, library loading and profile reports go to the
                // app delegate.
                NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                    @Override
                    public Context getApplicationContext() {
                        return context;
                    }

                    @Override
                    public StNovaSetupConfig getNovaConfig() {
                        // A null config makes Nova receive a null setup config, with an error
                        // logged.
                        if (config != null) {
                            return config.stNovaSetupConfig;
                        }
                        Logger2.error(TAG, "NovaDefalultDelegate config is null");
                        return null;
                    }

                    @Override
                    public StShardInfo getCurrentDefaultStShardInfo() {
                        return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                    }

                    @Override
                    public boolean loadSo(String libName) {
                        return Titan.getAppDelegate().getSoLoader().load(context, libName);
                    }

                    @Override
                    public void ReportNovaProfile(int netPerfType, Map<String, String> categoryMap, Map<String, String> extraMap, Map<String, Long> metricMap) {
                        Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(netPerfType, categoryMap, extraMap, metricMap);
                    }


                });
                // Order here: the delegate is installed, then NovaWrapper is initialized, then the
                // service receives its configs and the force-IPv6 flag.
                NovaWrapper.init();
                service.initConfig(networkConfig, downgradeConfig);
                // With a null config this line throws a NullPointerException; the catch below logs
                // it, like any other exception from these setup steps.
                TitanLogic.setForceIpv6(networkConfig.getForceIpv6());

            } catch (Exception e) {
                Logger2.error(TAG, "initConfig e:%s", e.toString());
            }

        } else {
            Logger2.error(TAG, "init but localService is null");
        }
    }

    /**
     * Only drops the stub reference; listeners, the cached connection status and the push-log flag
     * stay as they are, and later forwarding calls just log and return.
     */
    @Override
    public void destroy() {
        Logger2.info(TAG, "destroy.");
        service = null;
    }

    @Override
    public Context getContext() {
        return TitanNative.getInstance().getContext();
    }


    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger2.info(TAG, "titan process registerConnectionStatusChangeListener:%s", listener);
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger2.info(TAG, "titan process unregisterConnectionStatusChangeListener:%s", listener);
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * The raw status goes through TitanUtil.parseConnectStatus before it is cached. Each
     * registered listener then receives the parsed value, which isConnected also reads.
     * longlinkInfo is only logged.
     */
    public void handleConnectionStatusChange(int connectionStatus, String longlinkInfo) {
        Logger2.info(TAG, "handleConnectionStatusChange:%d, longlinkInfo:%s", connectionStatus, longlinkInfo);
        this.connectionStatus = TitanUtil.parseConnectStatus(connectionStatus);
        Iterator<ConnectionStatusChangeListener> iterator = SafeCollections.iterator(connectionListeners);
        while (iterator.hasNext()) {
            iterator.next().onConnectionChanged(this.connectionStatus);
        }

    }

    /**
     * Passes multi-link status changes straight to the static dispatcher; whether any listener
     * received it is not reported back.
     */
    public void forwardConnectStatus(int link_type, int conn_opt, String info) {
        TitanMultiConnectStatusDispatcher.dispatchConnectStatus(link_type, conn_opt, info);
    }



    @Override
    public boolean isConnected() {
        // 52、51 均视为已连接
        return connectionStatus == Titan.LONGLINK_STATUS_SESSION_DONE_AUTH
                || connectionStatus == Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH;
    }

    /**
     * Pair.first is the key string and Pair.second the handler; the service call takes them in the
     * opposite order. A null pair or a null member is rejected before anything is forwarded.
     */
    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair) {
        if (null == service) {
            Logger2.error(TAG, "registerTaskInfoHandler but localService is null");
            return;
        }
        if (taskInfoHandlerPair == null || taskInfoHandlerPair.first == null || taskInfoHandlerPair.second == null) {
            Logger2.error(TAG, "registerTaskInfoHandler but taskInfoHandlerPair is  null");
            return;
        }

        try {
            service.registerTaskInfoHandler(taskInfoHandlerPair.second, taskInfoHandlerPair.first);
        } catch (RemoteException e) {
            Logger2.error(TAG, "registerTaskInfoHandler RemoteException:%s", e.toString());
        }

    }


    @Override
    public void setForeground(boolean isForegound) {

    }

    /**
     * Same pattern as most methods below: log, bail out if there is no stub, forward, and log a
     * RemoteException rather than rethrow it.
     */
    @Override
    public void OnSuspendWake() {
        Logger2.info(TAG, "OnSuspendWake");
        if (null == service) {
            Logger2.error(TAG, "OnSuspendWake but localService is null");
            return;
        }
        try {
            service.OnSuspendWake();
        } catch (RemoteException e) {
            Logger2.error(TAG, "OnSuspendWake RemoteException:%s", e.toString());
        }
    }

    @Override
    public void onAppinfoChange() {
        Logger2.info(TAG, "onAppinfoChange");
        if (null == service) {
            Logger2.error(TAG, "onAppinfoChange but localService is null");
            return;
        }
        try {
            service.onAppInfoChange();
        } catch (RemoteException e) {
            Logger2.error(TAG, "onAppinfoChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void setIsMainProcess(boolean isMainProcess) {

    }


    /**
     * The null map is checked before the stub, so a null map logs only a warning even when no
     * service exists.
     */
    @Override
    public void onChangeCustomHeaders(HashMap<String, String> customHeaderMaps) {

        if (null == customHeaderMaps) {
            Logger2.warn(TAG, "onChangeConfigHeaders maps is null ignore");
            return;
        }

        if (null == service) {
            Logger2.error(TAG, "onChangeConfigHeaders but localService is null");
            return;
        }
        try {
            service.onChangeCustomHeaders(customHeaderMaps);
        } catch (RemoteException e) {
            Logger2.error(TAG, "onChangeConfigHeaders RemoteException:%s", e.toString());
        }
    }

    @Override
    public void SetForceIpv6(boolean isForceIpv6) {
        if (null == service) {
            Logger2.error(TAG, "SetForceIpv6 but localService is null");
            return;
        }
        try {
            service.SetForceIpv6(isForceIpv6);
        } catch (RemoteException e) {
            Logger2.error(TAG, "SetForceIpv6 RemoteException:%s", e.toString());
        }

    }

    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ipList, boolean isForce) {
        return;
    }

    @Override
    public void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isForce) {
        return;
    }


    /**
     * Arguments go to the service unchanged, including null host or cname.
     */
    @Override
    public void OnHostCnameChange(String host, String cname, boolean afterChange) {
        if (null == service) {
            Logger2.error(TAG, "OnHostCnameChange but localService is null");
            return;
        }
        try {
            service.OnHostCnameChange(host, cname, afterChange);
        } catch (RemoteException e) {
            Logger2.error(TAG, "OnHostCnameChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void OnHostCnameMapChange(HashMap<String, String> cnameMap, boolean afterChange) {
        if (null == service) {
            Logger2.error(TAG, "OnHostCnameMapChange but localService is null");
            return;
        }
        try {
            service.OnHostCnameMapChange(cnameMap, afterChange);
        } catch (RemoteException e) {
            Logger2.error(TAG, "OnHostCnameMapChange RemoteException:%s", e.toString());
        }
    }

    @Override
    public void MulticastEnterGroup(int bizType, String groupId, boolean isEncrypted) {
        return;
    }

    @Override
    public void MulticastLeaveGroup(int bizType, String groupId) {
        return;
    }

    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] rejoinGroupList) {
        return;
    }

    /**
     * The service returns the key list as JSON text, which Gson turns into a List of String; a
     * null or empty string yields null, as do a missing stub and a RemoteException. Malformed JSON
     * makes Gson throw, and that exception reaches the caller because only RemoteException is
     * caught here.
     */
    @Override
    public List<String> GetDowngradeKeyList() {
        Logger2.info(TAG, "GetDowngradeKeyList");
        if (null == service) {
            Logger2.error(TAG, "GetDowngradeKeyList but localService is null");
            return null;
        }
        try {
            String keyList = service.GetDowngradeKeyList();
            if (TextUtils.isEmpty(keyList)) {
                Logger2.warn(TAG, "GetDowngradeKeyList %s", keyList);
                return null;
            }
            Type type1 = new TypeToken<List<String>>() {
            }.getType();
            return new Gson().fromJson(keyList, type1);
        } catch (RemoteException e) {
            Logger2.error(TAG, "GetDowngradeKeyList RemoteException:%s", e.toString());
        }
        return null;
    }

    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) {
        Logger2.info(TAG, "SetDowngradeConfig %s", downgradeConfig);
        if (null == service) {
            Logger2.error(TAG, "SetDowngradeConfig but localService is null");
            return;
        }
        try {
            service.SetDowngradeConfig(downgradeConfig);
        } catch (RemoteException e) {
            Logger2.error(TAG, "SetDowngradeConfig RemoteException:%s", e.toString());
        }
    }

    /**
     * A null request is logged with an empty URL and still passed to the service. The result is -1
     * when there is no stub or the remote call fails; otherwise it is the id the service returns.
     */
    @Override
    public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callBack, String idcStatusInfo) throws TitanApiException {
        Logger2.info(TAG, "startApi in titan process, reqUrl:%s", request != null ? request.getUrl() : "");
        if (null == service) {
            Logger2.error(TAG, "startApi but localService is null");
            return -1;
        }

        // -1 stays as the return value if the remote call throws before assigning.
        long taskId= -1l;
        try {
            taskId = service.startApi(request, callBack, idcStatusInfo);
        } catch (RemoteException e) {
            Logger2.error(TAG, "startApi RemoteException:%s", e.toString());
        }
        return taskId;

    }

    /**
     * The id is forwarded unchanged, including -1 from a failed startApi.
     */
    @Override
    public void cancelTask(long taskId) {
        Logger2.info(TAG, "cancelTask taskId:%d", taskId);
        if (null == service) {
            Logger2.error(TAG, "cancelTask but localService is null");
            return;
        }
        try {
            service.cancelTask(taskId);
        } catch (RemoteException e) {
            Logger2.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    /**
     * The enum is sent as its integer value; a null eventType throws NullPointerException, which
     * is not caught here.
     */
    @Override
    public void reportAppEvent(ETitanAppEventType eventType, int event_value, String idcStatusInfo) {
        Logger2.info(TAG, "reportAppEvent:%s, bizType:%d", eventType, event_value);
        if (null == service) {
            Logger2.error(TAG, "reportAppEvent but localService is null");
            return;
        }
        try {
            service.reportAppEvent(eventType.getValue(), event_value, idcStatusInfo);
        } catch (RemoteException e) {
            Logger2.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    /**
     * push_id, push_info and biz_id are passed through as given; nothing is validated here.
     */
    @Override
    public void confirmPush(int biz_id, String push_id, String push_info) {
        Logger2.info(TAG, "confirmPush:%s, bizType:%d", push_id, biz_id);
        if (null == service) {
            Logger2.error(TAG, "confirmPush but localService is null");
            return;
        }
        try {
            service.confirmPush(biz_id, push_id, push_info);
        } catch (RemoteException e) {
            Logger2.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    /**
     * 建立长链接
     */
    @Override
    public void makesureLongLinkConnected() {
        // Asks the service to bring the long link up; the result of the attempt is not returned.
        Logger2.info(TAG, "makesureLongLinkConnected");
        if (null == service) {
            Logger2.error(TAG, "makesureLongLinkConnected but localService is null");
            return;
        }
        try {
            service.makesureLongLinkConnected();
        } catch (RemoteException e) {
            Logger2.error(TAG, "cancelTask RemoteException:%s", e.toString());
        }
    }

    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener titanPushMessageStatusListener) {
        return;
    }

    @Override
    public int getLonglinkStatus() {
        return 0;
    }

    /**
     * 开启push日志
     */
    @Override
    public void setPushLogOpen(boolean isPushLogOpen) {
        // The log shows both the requested value and the previously cached one.
        Logger2.info(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", isPushLogOpen, this.pushLogOpen);
        if (service != null) {
            try {
                this.service.setPushLogOpen(isPushLogOpen);
            } catch (RemoteException e) {
                Logger2.error(TAG, "setPushLogOpen e:%s", e.toString());
            }
        } else {
            Logger2.error(TAG, "setPushLogOpen but localService null");
        }
        // Set after the forwarding attempt regardless of its outcome, so isPushLogOpen reports the
        // last request, not what the service holds.
        this.pushLogOpen = isPushLogOpen;
    }

    @Override
    public boolean isPushLogOpen() {
        return this.pushLogOpen;
    }


    /**
     * Gives the message to TitanPushDispatcher first. Only when that returns false does the
     * fallback run. If is_ignorebuffer is set, the message also goes to the app's backup
     * deliverer, and every unhandled message is tracked. For example, biz_id 5 unhandled with
     * is_ignorebuffer false gives no backup delivery and a tracked map of bizType 5, process
     * titan, backup false.
     */
    public void handlePushMessage(int biz_id, TitanPushBizInfo bizInfo, boolean is_ignorebuffer) {
        boolean result = TitanPushDispatcher.handleMessage(biz_id, bizInfo);
        if(!result) {
            if(is_ignorebuffer) {
                Titan.getAppDelegate().getBizFuncDelegate().backupPushMessageDeliver(biz_id, bizInfo);
            }

            HashMap<String, String> eventTrackerMap = new HashMap<>();
            SafeCollections.put(eventTrackerMap, "bizType", String.valueOf(biz_id));
            SafeCollections.put(eventTrackerMap, "process", "titan");
            SafeCollections.put(eventTrackerMap, "backup", String.valueOf(is_ignorebuffer));
            EventTracker.getInstance().track(10401L, eventTrackerMap);
        }
        Logger2.info(TAG, "handle push in titan process, ret:%s, bizType:%d, msg:%s", result, biz_id, bizInfo == null ? "null" : bizInfo.toString());

    }

    /**
     * Routes the message to the multicast dispatcher; its result is only logged.
     */
    public void handleMulticastMessage(int biz_id, String id, TitanMulticastMsg msg) {
        boolean result = TitanMulticastDispatcher.dispatchMessage(biz_id, id, msg);
        Logger2.info(TAG, "handle multicast in titan process,ret:%s,bizType:%d,groupId:%s,msg:%s", result, biz_id, id, msg == null ? "null" : msg.toString());
    }
}
