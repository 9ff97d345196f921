/*
 * Bundles the host-app services a networking component pulls from: an NTP gap reporter, a native
 * library loader, app info, a shard-info source, business hooks and an HTTP sender, each reached
 * through a getter on one delegate. Static placeholder implementations of every sub-interface are
 * wired together in PLACE_HOLDER, so a complete delegate exists without any app-supplied code.
 * Most placeholders do nothing or return null, false, zero or empty values. The exceptions are the
 * library loader, which really loads; the HTTP sender, which fails its callback at once; and
 * getWifiInfo, which throws in debug builds.
 */
package com.valdanor.basiccomponent.titan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ITitanAppDelegate {
    String TAG = "ITitanAppDelegate";

    INTPServiceDelegate getNTPServiceDelegate();

    INativeSoLoader getSoLoader();

    IAppInfoProvider getAppInfoProvider();

    INovaLogicDelegate getNovaLogicDelegate();

    IBizFuncDelegate getBizFuncDelegate();

    interface IAppInfoProvider {
        /**
         * Returns null unless overridden, so a null result means no list was supplied rather than
         * an empty one.
         */
        default List<String> whiteKeyListInCommonPayLoad() {
            return null;
        }
        TitanAppInfo getAppInfo();

        String getPddId();
    }

    interface INovaLogicDelegate {
        StShardInfo getCurrentDefaultShardInfo();
    }

    interface INativeSoLoader {
        boolean load(final Context pContext, final String pLibname);
    }

    interface IBizFuncDelegate {
        boolean needSkipWakeLock();

        boolean isDebugMode();

        boolean abUseTelephonyManagerForNetworkType();

        void ReportChannelState(long client_seq, String config_string, int state, LongLinkInfo longLinkInfo);

        void onConnectDetailReport(ConnectDetailModel connectDetailModel);

        int getNetworkType(Context context);

        PlatformComm.WifiInfo getWifiInfo(Context context);

        String getLongLinkEnableHostsConfigKey();

        String getApiUseLonglinkBlackListConfigKey();

        boolean needUseSysAlarm();

        boolean heartBeatNeedUseSysAlarm();

        boolean svrClosePing();

        void backupPushMessageDeliver(int cmdType, TitanPushBizInfo bizInfo);

        void ReportNovaProfile(int errCode, Map<String, String> connectMsg, Map<String, String> profile, Map<String, Long> costTime);

        void bizReportFromTitan(int biz,
                                Map<String, String> stringMap,
                                Map<String, String> jsonMap,
                                Map<String, Long> intMap);

        void onRelateService(long threadId);

        void onServiceConnected();

        StPreLinkShardInfoItem[] getPreLinkShardInfo();

        HashMap<String, String> getPreLinkShardKeyInfo(String[] host);
    }

    /**
     * Checked exception that the placeholder HTTP sender passes to IHttpRequestCallback.onFailure
     * to signal that no real sender is installed.
     */
    public static class NoImplException extends Exception {
        public NoImplException(String msg) {
            super(msg);
        }
    }

    /**
     * Result sink for IHttpRequestDelegate. A request reports either through onResponse, with
     * status code, headers and raw body, or through onFailure, with the exception.
     */
    public static interface IHttpRequestCallback {

        void onResponse(int code, Map<String, String> headers, byte[] body);

        void onFailure(Exception e);
    }

    public interface IHttpRequestDelegate {
        void sendHttpRequest(String method, String url, Map<String, String> headers, byte[] body, JSONObject extInfo, IHttpRequestCallback callback);
    }

    /**
     * Default NTP reporter that drops every reported gap.
     */
    INTPServiceDelegate NTP_SERVICE_DELEGATE = new INTPServiceDelegate() {
        @Override
        public void reportNativeTimestampGap(long clientGap, long serverGap) {

        }
    };

    public static interface INTPServiceDelegate {
        void reportNativeTimestampGap(long timestampGap, long serverTimeGap);
    }

    /**
     * Ignores the context, loads the library by name through SoLoaderUtil, and after logging the
     * stack trace turns any Throwable, including linkage errors, into a false result. A warning is
     * logged on every call, so use of this fallback shows in the logs.
     */
    INativeSoLoader SO_LOADER_PLACEHOLDER = new INativeSoLoader() {
        @Override
        public boolean load(Context context, String soName) {
            Logger2.w(TAG, "WARNING:load %s use default titan loader!", soName);
            boolean flag = true;
            try {
                SoLoaderUtil.loadSo(soName);
            } catch (Throwable e) {
                Logger2.e(TAG, "load e:%s", Log.getStackTraceString(e));
                flag = false;
            }
            return flag;
        }
    };

    /**
     * Never sends anything. It reports failure synchronously, on the caller's thread, with
     * NoImplException; with a null callback the request is dropped without any signal.
     */
    IHttpRequestDelegate HTTP_REQUEST_DELEGATE_PLACE_HOLDER = new IHttpRequestDelegate() {
        @Override
        public void sendHttpRequest(String method, String url, Map<String, String> headers, byte[] body, JSONObject extInfo, IHttpRequestCallback callback) {
            if (null != callback) {
                callback.onFailure(new NoImplException("no impl sendHttpRequest!"));
            }
        }
    };

    /**
     * Default app info is null and the id is an empty string; whiteKeyListInCommonPayLoad is not
     * overridden, so it also yields null.
     */
    IAppInfoProvider APP_INFO_PROVIDER_PLACEHOLDER = new IAppInfoProvider() {
        @Override
        public TitanAppInfo getAppInfo() {
            return null;
        }

        @Override
        public String getPddId() {
            return "";
        }
    };

    /**
     * Default business hooks: wake locks are skipped, debug mode and every alarm or ping switch
     * are off, the network type is 0, and all report and connection callbacks are no-ops.
     */
    IBizFuncDelegate BIZ_FUNC_DELEGATE_PLACE_HOLDER = new IBizFuncDelegate() {
        @Override
        public boolean needSkipWakeLock() {
            return true;
        }

        @Override
        public boolean isDebugMode() {
            return false;
        }

        @Override
        public boolean abUseTelephonyManagerForNetworkType() {
            return false;
        }

        @Override
        public void ReportChannelState(long client_seq, String config_string, int state, LongLinkInfo longLinkInfo) {

        }

        @Override
        public void onConnectDetailReport(ConnectDetailModel connectDetailModel) {

        }

        @Override
        public int getNetworkType(Context context) {
            return 0;
        }

        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            // Throwing in debug builds surfaces the missing override at once; release builds
            // receive null instead.
            if (TitanUtil.isDebugBuild(context)) {
                throw new RuntimeException("ITitanDelegate.getWifiInfo has not been implemented.");
            } else {
                return null;
            }
        }

        @Override
        public String getLongLinkEnableHostsConfigKey() {
            // These two methods return configuration key names for the long-link host list and the
            // API blacklist, not the configured values themselves.
            return "titan.longlink_enable_hosts";
        }

        @Override
        public String getApiUseLonglinkBlackListConfigKey() {
            return "titan.api_use_longlink_blacklist";
        }

        @Override
        public boolean needUseSysAlarm() {
            return false;
        }

        @Override
        public boolean svrClosePing() {
            return false;
        }

        @Override
        public void backupPushMessageDeliver(int cmdType, TitanPushBizInfo bizInfo) {

        }

        @Override
        public boolean heartBeatNeedUseSysAlarm() {
            return false;
        }

        @Override
        public void ReportNovaProfile(int errCode, Map<String, String> connectMsg, Map<String, String> profile, Map<String, Long> costTime) {

        }

        @Override
        public void bizReportFromTitan(int biz, Map<String, String> stringMap, Map<String, String> jsonMap, Map<String, Long> intMap) {

        }

        @Override
        public void onRelateService(long relateCostTime) {

        }

        @Override
        public void onServiceConnected() {

        }

        @Override
        public StPreLinkShardInfoItem[] getPreLinkShardInfo() {
            // Null, not an empty array, stands for no pre-link shard info.
            return null;
        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] host) {
            // Builds a map with each non-empty host string as a key and an empty string as its
            // value. Null or empty entries are skipped and duplicates collapse to one key, so
            // {"a", "", null, "a"} yields {a=""}. A null array yields an empty map, never null.
            HashMap<String, String> result = new HashMap<>();
            if (host != null) {
                for (String shardKey : host) {
                    if (!TextUtils.isEmpty(shardKey)) {
                        SafeCollections.put(result, shardKey, "");
                    }
                }
            }
            return result;
        }

    };

    /**
     * Default shard source reports no current default shard by returning null.
     */
    INovaLogicDelegate NOVA_LOGIC_DELEGATE = new INovaLogicDelegate() {
        @Override
        public StShardInfo getCurrentDefaultShardInfo() {
            return null;
        }
    };

    /**
     * Fully wired fallback delegate. Each getter returns the matching static placeholder defined
     * above, so a non-null delegate with defined behavior exists without any app-supplied
     * implementation.
     */
    ITitanAppDelegate PLACE_HOLDER = new ITitanAppDelegate() {

        @Override
        public ITitanAppDelegate.INTPServiceDelegate getNTPServiceDelegate() {
            return NTP_SERVICE_DELEGATE;
        }

        @Override
        public INativeSoLoader getSoLoader() {
            return SO_LOADER_PLACEHOLDER;
        }

        @Override
        public IAppInfoProvider getAppInfoProvider() {
            return APP_INFO_PROVIDER_PLACEHOLDER;
        }

        @Override
        public INovaLogicDelegate getNovaLogicDelegate() {
            return NOVA_LOGIC_DELEGATE;
        }

        @Override
        public IBizFuncDelegate getBizFuncDelegate() {
            return BIZ_FUNC_DELEGATE_PLACE_HOLDER;
        }

        @Override
        public IHttpRequestDelegate getHttpRequestDelegate() {
            return HTTP_REQUEST_DELEGATE_PLACE_HOLDER;
        }
    };

    /**
     * Still abstract, so every implementation, the placeholder included, must supply its own HTTP
     * sender.
     */
    IHttpRequestDelegate getHttpRequestDelegate();
}
