/*
 * Configures and starts the Titan networking component at startup. init stores the Application,
 * subscribes a static receiver to login and foreground messages, then passes Titan.init a network
 * configuration built by getNetworkConfig from host, setup and heartbeat settings that depend on
 * ServiceEnv.getEnv(), together with a StationTitanAppDelegate. That delegate supplies device and
 * account info, the shard key for the current user and Wi-Fi info, and runs HTTP requests through
 * HttpCall, relaying each result to the caller's callback. The static application field and
 * bizFuncDelegate are shared by init, the receiver and the delegate.
 */
package com.valdanor.startup.initTask.titan;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.auth.PddUser;
import com.melvetor.android.common.util.NetworkUtils;
import com.tencent.mars.comm.PlatformComm;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.ConnectDetailModel;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.ITitanReporter;
import com.valdanor.basiccomponent.titan.TaskInfoHandler;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.HeartBeatConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaTTLInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.HttpCall;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.utils.NameProvider;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.foundation.uikit.utils.UserAgentHelper;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimeCostMonitor;
import com.valdanor.router.Router;
import com.valdanor.startup.initTask.InitTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TitanInitTask implements InitTask {

    /**
     * Set by init and read by messageReceiver for its login log line; it stays null until init
     * runs.
     */
    private static Application application = null;

    @Override
    public void init(Application app) {
        // Stored before the receiver is registered on the next line, so a message delivered right
        // after registration already sees a non-null application.
        application = app;
        // Only these two message names are delivered to messageReceiver; it turns them into
        // Titan.onAppInfoChange and Titan.onForeground calls.
        MessageCenter.getInstance().register(messageReceiver, Arrays.asList("message_login_status_change", "APP_FOREGROUND_CHANGED"));
        // The network configuration is computed once, here, so its login-dependent parts keep the
        // state current at this moment.
        Titan.init(app, getNetworkConfig(), null, new StationTitanAppDelegate(), ITitanReporter.PLACEHOLDER_REPORTER);
        // The handler is keyed by the current process name, or by an empty string when that name
        // cannot be found.
        Titan.setTaskInfoHandler(getProcessName(), new TaskInfoHandler() {
            // Push profiles are accepted and dropped; nothing is done with them here.
            @Override
            public void handlePushProfile(TitanPushProfile profile) {
            }

            // Task info is likewise accepted and ignored.
            @Override
            public void handleTaskInfo(TaskInfo taskInfo) {
            }

            @Override
            public
            void handleTitanTask(Map<String, String> tags,
                                 Map<String, String> strDatas,
                                 Map<String, Long> longDatas, String opName, long costTime) {
                // Passes each Titan operation's name, cost and tag/string/long maps unchanged to
                // the request time-cost monitor.
                RequestTimeCostMonitor.getInstance().report(opName, costTime, tags, strDatas, longDatas);
            }
        });
        // Treats the app as foreground from the start; later APP_FOREGROUND_CHANGED messages
        // update this through messageReceiver.
        Titan.onForeground(true);
        PLog.i("TitanInitTask", "post titan init");
    }

    private String getProcessName() {
        String processName = ProcessNameUtil.currentProcessName();
        // Maps a null process name to "" so the handler registration always gets a non-null key.
        return processName == null ? "" : processName;
    }

    private TitanNetworkConfig getNetworkConfig() {
        PLog.i("TitanInitTask", "post titan gainTitanNetworkConfig");
        String[] hostWhiteList = null;

        // Env values 0 and 1 (anything below 2) whitelist a single fixed gateway host; env 2 and
        // above whitelist whatever ServiceEnv.getApiHost() returns.
        if (ServiceEnv.getEnv() < 2) {
            hostWhiteList = new String[]{"gateway.example"};
        } else {
            hostWhiteList = new String[]{ServiceEnv.getApiHost()};
        }

        // The 38 passed here is the same literal used as the app id in getNovaSetupConfig, so any
        // change to it should be made in every place together.
        return new TitanNetworkConfig(getHostNetConfig(),
                getNovaSetupConfig(), hostWhiteList, "", 38,
                getHeartBeatConfig());
    }

    private HostNetConfig[] getHostNetConfig() {
        String host = "longlink.example";
        String ip = "203.0.113.2";
        // Only env 2 replaces both the host, with the name from the routed NameProvider service,
        // and the IP; every other env keeps the defaults above.
        if (ServiceEnv.getEnv() == 2) {
            host = Router.build("service_env_util_provider").getModuleService(NameProvider.class).getName();
            ip = "203.0.113.1";
        }
        PLog.i("TitanInitTask", "host=%s,ip=%s", host, ip);
        // A single host entry: the chosen IP, ports 443 then 80, no extra string entries, and the
        // same two ports repeated in the second port list.
        HostNetConfig shortHostConfig = new HostNetConfig(
                1,
                host,
                new String[]{ip},
                new int[]{443, 80},
                new String[]{},
                new int[]{443, 80},
                true,
                false);
        PLog.i("TitanInitTask", "titan gainHostNetConfig");
        return new HostNetConfig[]{shortHostConfig};
    }

    private StNovaSetupConfig getNovaSetupConfig() {
        String uriV3;
        // Used both in the query string below and, as the literal 38, in the StNovaSetupConfig
        // constructor.
        Integer appId = 38;
        // A logged-in user adds ticket=<uid> to the query; with version name V the logged-out form
        // is "/api/titan/navigate?version=V&os=1&appid=38". The login check runs only once, when
        // init builds the config.
        if (AppContext.getInstance().getAccountManager().isLogin()) {
            uriV3 = SafeFormatUtils.safeFormat("/api/titan/navigate?version=%s&os=1&appid=%s&ticket=%s",
                    AppBuildInfo.getVersionName(), appId, AppContext.getInstance().getAccountManager().getUid());
        } else {
            uriV3 = SafeFormatUtils.safeFormat("/api/titan/navigate?version=%s&os=1&appid=%s",
                    AppBuildInfo.getVersionName(), appId);
        }
        PLog.i("TitanInitTask", "titan gainEntryConfig, uriV3: %s", uriV3);

        String[] defaultV2Ips;
        // Env 2 and env 1 each get one default IP; any other env value, including 0, gets the list
        // of four.
        if (ServiceEnv.getEnv() == 2) {
            defaultV2Ips = new String[]{"203.0.113.3"};
        } else if (ServiceEnv.getEnv() == 1) {
            defaultV2Ips = new String[]{"203.0.113.4"};
        } else {
            defaultV2Ips = new String[]{"203.0.113.5", "203.0.113.6", "203.0.113.7", "203.0.113.8"};
        }

        HashMap<String, String> v2Headers = new HashMap<>();

        // The staging header is added only for env 1; in other envs the v2 header map stays empty.
        if (ServiceEnv.getEnv() == 1) {
            SafeCollections.put(v2Headers, "X-Canary-Staging", "staging");
        }

        // These headers go only to the HTTP DNS config, never to the GSLB config.
        HashMap<String, String> v3Headers = new HashMap<>();
        SafeCollections.put(v3Headers, "ttl", "1");
        SafeCollections.put(v3Headers, "id", "YOUR_HTTPDNS_ID");


        // The StNovaTTLInfo of 60, 600, 600 is the same as the GSLB config's below.
        StHttpDnsConfig httpDnsConfig = new StHttpDnsConfig("http",
                new String[]{"203.0.113.9"}, "/d", "YOUR_HTTPDNS_KEY",
                v3Headers, new StNovaTTLInfo(60, 600, 600));

        // The three StBannerConfig values here match, in order, the three passed to
        // StNovaSetupConfig below.
        StGslbConfig gslbConfig = new StGslbConfig(v2Headers, "http",
                defaultV2Ips, new String[]{}, 4, 1, "/d",
                new StNovaTTLInfo(60, 600, 600), new StBannerConfig(360, 720, 3, 10),
                new StBannerConfig(3600, 7200, 6, 10), new StBannerConfig(600, 900, 10, 0), 0, false);
        // The files directory and process name come from PddActivityThread rather than the
        // Application given to init, so that thread's application must already be set when init
        // runs.
        return new StNovaSetupConfig(gslbConfig, false, false,
                PddActivityThread.getApplication().getFilesDir().getAbsolutePath(),
                PddActivityThread.currentProcessName(), 38, "",
                1, AppBuildInfo.getVersionName(), AppContext.getInstance().getAppId(), true, httpDnsConfig,
                new StBannerConfig(360, 720, 3, 10),
                new StBannerConfig(3600, 7200, 6, 10),
                new StBannerConfig(600, 900, 10, 0),
                0);
    }

    private HeartBeatConfig getHeartBeatConfig() {
        PLog.i("TitanInitTask", "titan gainHeartBeatConfig");
        // Both numeric values are -1 and no extra headers are sent.
        return new HeartBeatConfig(-1, -1, new HashMap<String, String>());
    }

    /**
     * Bridges Titan's delegate interface to this app's account, build, routing and HTTP
     * facilities. Apart from the lazily built nova logic delegate, each getter either returns a
     * shared static object or builds a new one on every call.
     */
    private static class StationTitanAppDelegate implements ITitanAppDelegate {
        private INovaLogicDelegate novaLogicDelegate = null;
        private INTPServiceDelegate ntpServiceDelegate = null;

        public StationTitanAppDelegate() {
            PLog.i("ITitanAppDelegate", "titan StationTitanAppDelegate");
        }


        @Override
        public INativeSoLoader getSoLoader() {
            return ITitanAppDelegate.SO_LOADER_PLACEHOLDER;
        }

        @Override
        public IAppInfoProvider getAppInfoProvider() {
            // Each call returns a new provider, and getAppInfo reads account and build values at
            // the time it is called, so uid and token changes made after a login are picked up on
            // the next read.
            return new IAppInfoProvider() {
                @Override
                public TitanAppInfo getAppInfo() {
                    TitanAppInfo appInfo = new TitanAppInfo();
                    // titanId is the app id from AppContext, the same value returned by getPddId
                    // below.
                    appInfo.titanId = getPddId();
                    appInfo.appVersion = AppBuildInfo.getVersionName();
                    appInfo.userAgent = UserAgentHelper.getUserAgent();
                    appInfo.os = 1;
                    appInfo.channel = TitanInitTask.getChannel();
                    appInfo.manufacurer = Build.MANUFACTURER;
                    appInfo.model = Build.MODEL;
                    // The SDK level is sent as a decimal string, for example 33 becomes "33".
                    appInfo.osVersion = Build.VERSION.SDK_INT + "";
                    appInfo.repackage = false;
                    appInfo.uid = AppContext.getInstance().getAccountManager().getUid();
                    appInfo.accessToken = AppContext.getInstance().getAccountManager().getToken();
                    appInfo.cpuArch = Build.CPU_ABI;
                    appInfo.rom = Build.DISPLAY;
                    appInfo.brand = Build.BRAND;
                    // customPayload carries only the "url" entry; commonPayload is always sent
                    // empty.
                    appInfo.customPayload = new HashMap<>();
                    SafeCollections.put(appInfo.customPayload, "url", ServiceEnv.getTakeApiUrl());
                    appInfo.commonPayload = new HashMap<>();
                    PLog.i("ITitanAppDelegate", "login changed: get info uid=%s", AppContext.getInstance().getAccountManager().getUid());
                    return appInfo;
                }

                @Override
                public String getPddId() {
                    return AppContext.getInstance().getAppId();
                }
            };
        }

        @Override
        public INovaLogicDelegate getNovaLogicDelegate() {
            // Built on the first call and cached in the field, so later calls return the same
            // instance.
            if (this.novaLogicDelegate == null) {
                this.novaLogicDelegate = new INovaLogicDelegate() {
                    @Override
                    public StShardInfo getCurrentDefaultShardInfo() {
                        // Shards by uid when the user has one; otherwise falls back to the app id
                        // under the key "pdd_id", using "" if that id is null. For example, uid
                        // "123" gives ("uid", "123"), and an empty uid with app id "abc" gives
                        // ("pdd_id", "abc").
                        String shardValue = PddUser.getUid();
                        String shardKey;

                        if (!TextUtils.isEmpty(shardValue)) {
                            shardKey = "uid";
                        } else {
                            String pddId = AppContext.getInstance().getAppId();
                            shardKey = "pdd_id";
                            shardValue = null != pddId ? pddId : "";
                        }

                        Logger2.log("ITitanAppDelegate", "shardKey=%s,shardValue=%s", shardKey, shardValue);
                        // The third and fourth constructor arguments are always "" and null.
                        return new StShardInfo(shardKey, shardValue, "", null);
                    }

                };
            }
            return this.novaLogicDelegate;
        }

        @Override
        public IBizFuncDelegate getBizFuncDelegate() {
            // Returns the single static bizFuncDelegate shared by every delegate instance.
            return bizFuncDelegate;
        }

        @Override
        public IHttpRequestDelegate getHttpRequestDelegate() {
            // Each call returns a new lambda that only forwards its six arguments to
            // sendHttpRequest.
            return (method, url, headerMap, body, log, ihttpRequestCallback) -> sendHttpRequest(method, url, headerMap, body, log, ihttpRequestCallback);
        }


        /**
         * Sends an HTTP request asynchronously through HttpCall and reports the outcome to
         * ihttpRequestCallback as either onResponse(code, headers, body) or onFailure(exception).
         * A null callback ends the call before anything is sent. Exceptions thrown while building
         * or enqueueing the request are logged by the outer catch.
         */
        private void sendHttpRequest(String method, String url, Map headerMap, byte[] body, JSONObject log, IHttpRequestCallback ihttpRequestCallback) {
            try {
                if (ihttpRequestCallback == null) {
                    PLog.e("ITitanAppDelegate", "ihttpRequestCallback is null");
                    return;
                }
                HashMap<String, String> newHeaders = new HashMap<>();

                //先放通用headers，再用调用方的headers覆盖
                HashMap<String, String> commonHeaders = HttpUtils.buildHeaders();
                if (commonHeaders != null) {
                    newHeaders.putAll(commonHeaders);
                }
                if (headerMap != null) {
                    newHeaders.putAll(headerMap);
                }
                // The caller's "Content-Type" value replaces this default only when it is
                // non-empty. The lookup uses that exact key, so a header written in another letter
                // case keeps the JSON default.
                String contentType = "application/json;charset=utf-8";
                if (headerMap != null) {
                    String headerContentType = (String) SafeCollections.get(headerMap, "Content-Type");
                    if (!TextUtils.isEmpty(headerContentType)) {
                        contentType = headerContentType;
                        PLog.i("ITitanAppDelegate", "url:%s , header_content_type:%s", url, headerContentType);
                    }
                }
                RequestBody _requestBody = null;
                // A null body yields a request without a body, for example for GET.
                if (body != null) {
                    _requestBody = RequestBody.create(MediaType.parse(contentType), body);
                }

                // enqueueRaw returns at once; the callbacks below run later, after this method has
                // already returned.
                HttpCall.newBuilder(url).method(method, _requestBody)
                        .headers(newHeaders).build()
                        .enqueueRaw(new QuickCall.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        try {

                            if (response != null) {
                                okhttp3.Response rawResponse = response.rawResponse();
                                ResponseBody responseBody = response.body();

                                // This local map shadows the request header parameter and holds
                                // only the response headers.
                                HashMap<String, String> headerMap = null;
                                if (rawResponse != null) {
                                    headerMap = parseHeaders(rawResponse.headers());
                                }

                                byte[] body = null;
                                if (responseBody != null) {
                                    // Reads the whole body into memory. An IOException here is
                                    // caught below and reported to the callback as a failure.
                                    body = responseBody.bytes();
                                }

                                // Exceptions thrown by this callback, including those from the
                                // caller's onResponse, are caught below and passed to onFailure.
                                ihttpRequestCallback.onResponse(response.code(), headerMap, body);
                            } else {
                                // For a null response only a log line is written, and the caller's
                                // callback is not invoked.
                                PLog.i("ITitanAppDelegate", "response is null!");
                            }
                        } catch (Exception e) {
                            PLog.i("ITitanAppDelegate", "error:Exception:%s", SafeCollections.getMessage(e));
                            ihttpRequestCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(IOException exception) {
                        // Transport-level failures from HttpCall are passed through unchanged.
                        ihttpRequestCallback.onFailure(exception);
                    }
                });
            } catch (Exception e) {
                PLog.e("ITitanAppDelegate", "sendHttpRequest:Exception:%s", SafeCollections.getMessage(e));
            }
        }

        @Override
        public INTPServiceDelegate getNTPServiceDelegate() {
            return NTP_SERVICE_DELEGATE;
        }

        /**
         * Flattens OkHttp headers to one value per name: only the first value of each name is
         * kept, and names whose first value is empty are dropped. For example, two Set-Cookie
         * headers become a single entry holding the first cookie. OkHttp's toMultimap lower-cases
         * the names. A null input returns an empty map.
         */
        private static HashMap<String, String> parseHeaders(Headers httpHeaders) {

            HashMap<String, String> result = new HashMap<>();

            if (httpHeaders == null) {
                PLog.i("ITitanAppDelegate", "httpHeaders is null");
                return result;
            }

            final Map<String, List<String>> headers = httpHeaders.toMultimap();

            if (SafeCollections.size(headers) == 0) {
                PLog.i("ITitanAppDelegate", "headers is null or size is 0, return empty map.");
                return result;
            }

            for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                List<String> value = headerEntry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                String headerValue = SafeCollections.get(value, 0);
                if (TextUtils.isEmpty(headerValue)) {
                    continue;
                }
                SafeCollections.put(result, headerEntry.getKey(), headerValue);
            }

            return result;
        }

    }

    /**
     * Handles the two message names registered in init. The name's hash is compared first and then
     * confirmed with equals; c stays 65535 for any other name, so neither branch below runs.
     */
    private static MessageReceiver messageReceiver = new MessageReceiver() {
        @Override
        public void onReceive(Message2 msg) {
            if (msg == null) {
                return;
            }
            String name = msg.name;
            char c = 65535;
            int hash = SafeCollections.hashCode(name);
            if (hash != -1014290929) {
                if (hash == 2011911830 && SafeCollections.equals(name, "APP_FOREGROUND_CHANGED")) {
                    c = 1;
                }
            } else if (SafeCollections.equals(name, "message_login_status_change")) {
                c = 0;
            }
            // A login change makes Titan fetch app info again, which in turn reads the updated uid
            // and token through getAppInfo.
            if (c == 0) {
                PLog.i("TitanInitTask", "login changed: message=%s,uid=%s processName=%s", msg.payload, AppContext.getInstance().getAccountManager().getUid(), AppUtils.getProcessName(application));
                Titan.onAppInfoChange();
            } else if (c == 1 && msg.payload != null) {
                PLog.i("TitanInitTask", "app change:" + msg.payload.optBoolean("state"));
                Titan.onForeground(msg.payload.optBoolean("state"));
            }
        }
    };

    /**
     * Returns the channel from Foundation's channelV2, falling back to "gw" when that source is
     * null or yields null, "" or "UNKNOWN".
     */
    private static String getChannel() {
        String channel = null;
        Valuable<String> channelV2 = Foundation.instance().appTools().channelV2();
        if (channelV2 != null) {
            channel = channelV2.get();
            PLog.i("Pdd.GlobalAppImpl", "getChannel " + channel);
        } else {
            PLog.i("Pdd.GlobalAppImpl", "get foundation appTools channelV2 fail");
        }
        if (TextUtils.isEmpty(channel) || SafeCollections.equals("UNKNOWN", channel)) {
            channel = "gw";
        }
        return channel;
    }

    /**
     * Shared by every StationTitanAppDelegate. Every method except getWifiInfo forwards its call
     * and arguments unchanged to ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.
     */
    private static ITitanAppDelegate.IBizFuncDelegate bizFuncDelegate = new ITitanAppDelegate.IBizFuncDelegate() {
        @Override
        public boolean needSkipWakeLock() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.needSkipWakeLock();
        }

        @Override
        public boolean needUseSysAlarm() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.needUseSysAlarm();
        }

        @Override
        public boolean heartBeatNeedUseSysAlarm() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.heartBeatNeedUseSysAlarm();
        }

        @Override
        public boolean svrClosePing() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.svrClosePing();
        }

        @Override
        public String getLongLinkEnableHostsConfigKey() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getLongLinkEnableHostsConfigKey();
        }

        @Override
        public String getApiUseLonglinkBlackListConfigKey() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getApiUseLonglinkBlackListConfigKey();
        }

        @Override
        public boolean abUseTelephonyManagerForNetworkType() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.abUseTelephonyManagerForNetworkType();
        }

        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            final String abKey = "ab_titan_use_cache_wifi_info_1450";
            // When this AB key passes its flow control check, Wi-Fi info is assembled from
            // NetworkUtils instead of being read through the forwarded implementation.
            if (AbTestManager.getInstance().isFlowControl(abKey, true)){
                PLog.i("TitanInitTask", "get WifiInto from cache.");
                PlatformComm.WifiInfo wifiInfo = new PlatformComm.WifiInfo();
                // Each NetworkUtils getter is given the application from PddActivityThread and
                // this class's fully qualified name; the context argument is not used on this
                // path.
                wifiInfo.bssid = NetworkUtils.getBssid(PddActivityThread.getApplication(), "com.valdanor.startup.initTask.titan.TitanInitTask");
                wifiInfo.ssid = NetworkUtils.getSsid(PddActivityThread.getApplication(), "com.valdanor.startup.initTask.titan.TitanInitTask");
                wifiInfo.rssi = NetworkUtils.getRssi(PddActivityThread.getApplication(), "com.valdanor.startup.initTask.titan.TitanInitTask");
                wifiInfo.networkId = NetworkUtils.getNetworkId(PddActivityThread.getApplication(), "com.valdanor.startup.initTask.titan.TitanInitTask");
                return wifiInfo;
            }
            else {
                PLog.i("TitanInitTask", "get WifiInto directly.");
                // Otherwise the caller's context is passed on to the forwarded implementation.
                return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getWifiInfo(context);
            }
        }

        @Override
        public int getNetworkType(Context context) {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getNetworkType(context);
        }

        @Override
        public void onConnectDetailReport(ConnectDetailModel connectDetailModel) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onConnectDetailReport(connectDetailModel);
        }

        @Override
        public void onRelateService(long j) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onRelateService(j);
        }

        @Override
        public void onServiceConnected() {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.onServiceConnected();
        }

        @Override
        public void bizReportFromTitan(int debugLevel, Map<String, String> stringProperties, Map<String, String> stringValues, Map<String, Long> intValues) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.bizReportFromTitan(debugLevel, stringProperties, stringValues, intValues);
        }

        @Override
        public void ReportNovaProfile(int command, Map<String, String> tags, Map<String, String> strings, Map<String, Long> ints) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportNovaProfile(command, tags, strings, ints);
        }

        @Override
        public StPreLinkShardInfoItem[] getPreLinkShardInfo() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getPreLinkShardInfo();
        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] shardKeys) {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.getPreLinkShardKeyInfo(shardKeys);
        }

        @Override
        public boolean isDebugMode() {
            return ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.isDebugMode();
        }

        @Override
        public void ReportChannelState(long nowTime, String shardKey, int shardId, LongLinkInfo longLinkInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.ReportChannelState(nowTime, shardKey, shardId, longLinkInfo);
        }

        @Override
        public void backupPushMessageDeliver(int cmdId, TitanPushBizInfo titanPushBizInfo) {
            ITitanAppDelegate.BIZ_FUNC_DELEGATE_PLACE_HOLDER.backupPushMessageDeliver(cmdId, titanPushBizInfo);
        }
    };

}
