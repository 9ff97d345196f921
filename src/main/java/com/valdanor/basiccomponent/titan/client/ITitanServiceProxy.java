/*
 * Declares the operations a caller uses to drive the network service behind it: init with a
 * context, network and downgrade configs and a class name, then connection listeners, task-info
 * handlers, app-state signals, host and cname updates, multicast groups, downgrade keys, API
 * tasks, push confirmation and push-log state, with destroy at the end. The interface itself
 * enforces no call order. In the in-process implementation, calls made before init has obtained a
 * service, or after destroy, are logged and dropped, and startApi then returns -1.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.Context;
import android.util.Pair;

import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;

import java.util.HashMap;
import java.util.List;

/**
 * service代理公共接口
 */
public interface ITitanServiceProxy {

    /**
     * Fully qualified class name kept as a constant; the in-process implementation's init does not
     * read its serviceClassName argument.
     */
    String SERVICE_DEFAULT_CLASSNAME = "com.valdanor.basiccomponent.titan.service.ServiceNative";

    /**
     * service初始化
     *
     * @param networkConfig    网络参数
     * @param downgradeConfig  降级参数
     * @param serviceClassName 实现类
     */
    void init(Context context, TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig, String serviceClassName);

    /**
     * 销毁
     */
    void destroy();

    /**
     * In the in-process implementation this returns the context held by TitanNative, not the one
     * passed to init.
     */
    Context getContext();

    /**
     * 上层连接状态监听注册
     */
    void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener);

    /**
     * 上层连接状态取消监听注册
     */
    void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener);

    /**
     * 连接状态
     */
    boolean isConnected();


    /**
     * 注册task回调
     */
    void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> taskPair);


    /**
     * 前后台切换
     */
    void setForeground(boolean isForeground);

    /**
     * suspend wake
     */
    void OnSuspendWake();

    /**
     * app信息变化
     */
    void onAppinfoChange();

    /**
     * 设置是否主进程
     */
    void setIsMainProcess(boolean isMainProcess);

    /**
     * 设置通用请求头
     *
     * @param customHeadersMap  参数map
     */
    void onChangeCustomHeaders(HashMap<String, String> customHeadersMap);

    /**
     * 是否强制优选ipv6
     */
    void SetForceIpv6(boolean isForceIpv6);

    /**
     * 设置host-ip信息
     */
    void SetHostIpConfig(String host, int[] ports, String[] ipStringList, boolean isForce);


    /**
     * 设置host-ip信息 for debug
     */
    void SetHostDebugIpConfig(String host, int[] ports, String[] ipStringList, boolean isForce);

    /**
     * The in-process implementation passes host, cname and the afterChange flag on to the service
     * unchanged.
     */
    void OnHostCnameChange(String host, String cname, boolean afterChange);

    void OnHostCnameMapChange(HashMap<String, String> cnameMap, boolean afterChange);

    void MulticastEnterGroup(int bizType, String groupId, boolean isEncrypted);

    void MulticastLeaveGroup(int bizType, String groupId);

    void SetMulticastGroupList(MulticastGroupInfo[] rejoinGroupList);

    /**
     * Returns null when no keys can be obtained. The in-process implementation parses the
     * service's JSON array text, so a reply of ["a","b"] becomes the list a, b.
     */
    List<String> GetDowngradeKeyList();

    /**
     * Sends only the downgrade settings, without the network config that init sends alongside
     * them; the in-process implementation forwards the object as given.
     */
    void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig);

    /**
     * 发起标准api请求
     *
     * @param request       请求
     * @param callBack      回调
     * @param idcStatusInfo 服务质量信息
     * @return taskId
     */
    long startApi(TitanApiRequest request, ITitanApiIPCCallBack callBack, String idcStatusInfo) throws TitanApiException;

    /**
     * 取消请求
     */
    void cancelTask(long taskId);

    /**
     * 上报app生命周期
     *
     * @param idcStatusInfo 服务质量信息
     */
    void reportAppEvent(ETitanAppEventType eventType, int event_value, String idcStatusInfo);

    /**
     * 上报push
     */
    void confirmPush(int biz_id, String push_id, String push_info);

    /**
     * 建立长链接
     */
    void makesureLongLinkConnected();

    /**
     * 开启push日志
     */
    void setPushLogOpen(boolean isPushLogOpen);

    /**
     * 是否开启push日志
     */
    boolean isPushLogOpen();

    /**
     * 获取longlink连接状态
     */
    int getLonglinkStatus();

    void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener);
}
