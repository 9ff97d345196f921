package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;

import java.util.HashMap;
import java.util.List;

/**
 * Entry points of the titan native library (libtitan.so). Only TitanLogic calls them, after
 * TitanSoLoader has loaded the library.
 */
public class Java2C {
    public static native void Start(long startTime, boolean useSysAlarm, int aliveTime, boolean pullLive, HashMap<String, Integer> wakelockMaxTime);

    public static native void Stop();

    public static native void ReportAppEvent(int eventType, int eventCode, String jsonData, boolean urgent, String host);

    public static native void ConfirmPush(int seq, String msgId, String rcvId, boolean urgent, String host);

    public static native void OnAppInfoChange();

    public static native void OnForeground(boolean isForeground);

    public static native void OnScreenEvent(boolean isScreenOn);

    public static native void UpdatePowerStatus(boolean isCharging, boolean isPowerSaving);

    public static native void SetBackgroundReconnectTimeout(long millis);

    public static native void OnNetWorkChanged(boolean isNetIdChange);

    public static native void MakeSureLonglinkConnected(String host);

    public static native long StartTitanTask(TitanUriRequest request, String failHost);

    public static native long GetNextTaskId();

    public static native void CancelTitanTask(long taskId);

    public static native void DoTitanSync(TitanSyncRequest request);

    public static native void SetPushLogOpen(boolean enable);

    public static native void SetCloseSvrPing(boolean close);

    public static native boolean IsSessionReady(String host, boolean isLongLink);

    public static native void SetNetworkConfig(NetworkConfig config);

    public static native void RegisterNativeXlog(String logPath, int maxLogLevel);

    public static native String GetAbTestKeyList();

    public static native String GetNewVersionAbTestKeyList();

    public static native String GetKVKeyList();

    public static native void BatchUpdateAbConfig(HashMap<String, Boolean> params, boolean needReconnect);

    public static native void UpdateAbConfig(String key, boolean value);

    public static native void BatchUpdateKVConfig(HashMap<String, String> configMap, boolean needReconnect);

    public static native void UpdateKVConfig(String key, String value);

    public static native String GetExpKeyList();

    public static native void UpdateExpConfig(String key, String value);

    public static native void BatchUpdateExpConfig(HashMap<String, String> expMap, boolean needReconnect);

    public static native void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> heartbeatConfigMap);

    public static native void SetIpv6First(boolean ipv6First);

    public static native void MulticastEnterGroup(int taskId, String dataJson, boolean isTest);

    public static native void MulticastLeaveGroup(int taskId, String dataJson);

    public static native void OnMulticastSyncResp(byte[] resp);

    public static native void SetMulticastHttpSyncUrl(String url);

    public static native void OnSuspendWake();

    public static native void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isDebug);

    public static native void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isDebug);

    public static native void SetCloseInvokeAppEvent(boolean close);

    public static native String GetDowngradeKeyList();

    public static native void SetDowngradeConfig(String[] keys, boolean[] values);

    public static native void SetSessionDowngrade(boolean downgrade);

    public static native int CheckLocalIpStack();

    public static native void CancelDns(String host);

    public static native String GetHostByName(String host, int connectionType, long timeoutMillis);

    public static native void SetMulticastGroupList(MulticastGroupInfo[] groups);

    public static native void OnHttpResponse(long reqId, int statusCode, String headers, byte[] content);

    public static native void Init(StNovaSetupConfig config);

    public static native void Release();

    public static native void OnDefaultShardInfoChange(String shardKey, String shardValue);

    public static native void UpdateShardInfoList(StShardInfo[] shardInfos);

    public static native void SetCloseGslb(boolean close);

    public static native boolean GetCloseGslb();

    public static native void OnForegroundForNova(boolean isForeground);

    public static native void SetGslbIps(String[] ips);

    public static native void OnNetWorkChangeForNova();

    public static native void SetUa(String ua);

    public static native String GetGslbRedirectInfo(String host, String uid, String email, String province, List<String> idcList, int isp, boolean askServerDns);

    public static native void OnTitanIdChange(String titanId);

    public static native void BannerUpdateIp(String ip, boolean needReconnect);

    public static native String ResolveHostByGslb(String host, String uid, String email, String province, List<String> idcList, int isp,
                                           boolean askServerDns, int ipFormat, boolean needHttpdns);

    public static native String GetHostByNameFromNova(String host, String uid, String email, String province, List<String> idcList, int isp,
                                               boolean askServerDns, boolean httpDnsAskSameNetType, int httpDnsWaitMillis, int ipFormat,
                                               boolean ipv6First, int backIpStackType, int ipStackType, boolean httpdnsAddNetworkType,
                                               boolean httpDnsFallback10, boolean needHttpdns, int httpDnsSpliceType, int extraOption);

    public static native String GetAllBizRedirectInfo(String host, String uid, String email, String province, List<String> idcList, int isp, boolean askServerDns);

    public static native void SetHostConfig(String[] hosts, int[] ports, String[] backupIps, String[] debugIps, int[] debugPorts);

    public static native void SetHostPort(String[] hosts, int[] ports);

    public static native void SetHostDebugIp(String[] hosts, String[] debugIps, int[] debugPorts);

    public static native void SetHostBackupIps(String[] hosts, String[] backupIps);

    public static native void SetBlackIps(String host, String[] ips);

    public static native void ClearBlackIps(String host);

    public static native void SetWhiteIps(String host, String[] ips);

    public static native void ClearWhiteIps(String host);

    public static native void OnHostCnameChange(String host, String cname, boolean needReconnect);

    public static native void OnHostCnameMapChange(HashMap<String, String> cnameMap, boolean needReconnect);

    public static native void SetForceIpv6(boolean forceIpv6);

    public static native void BatchRefreshGslb(HashMap<String, StShardInfo> shardInfos);

    public static native void UpdatePreLinkInfoConfig(StPreLinkShardInfoItem[] items);

    public static native void ManualDisconnect(String host, int port, boolean resetIp);

    public static native void SetHttpDnsConfig(StHttpDnsConfig config);

    public static native void SetGslbConfig(StGslbConfig config);

    public static native void UpdateBannerConfig(StBannerConfig ipConfig, StBannerConfig portConfig, StBannerConfig hostConfig);

    public static native void SetTitanLogLevel(int level);

    public static native void SetHostFilter(int type, String whiteList, String blackList);
}
