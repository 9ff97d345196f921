/*
 * Measures how fast each address of a host serves a ranged HTTP download, and times single probe
 * requests, by collecting per-phase timings keyed by a request tag. getHostSpeed resolves each
 * host, trims the address list and hands it to getIpSpeed, which sends one GET per IP literal with
 * the real Host header and a Range header, then merges all per-request results into one callback.
 * The public record methods fill a RequestTsModel per tag with elapsed-realtime stamps:
 * recordCallStart creates it, recordCallEnd or recordCallFailed turns stamps into costs, and
 * removeModel drops it and may report it. The models map is touched only inside runnables posted
 * to one handler, and tests start only while the AB flag, the foreground flag and waitTenSec are
 * all true.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Singleton whose static settings below are shared by the whole process and are rewritten by the
 * AB and config listeners that the constructor registers.
 */
public class IpTestManager {
    public static final int IP_SPEED_HTTP = 1;

    /**
     * Scene id passed to EventTracker.report in removeModel when the reporting AB flag is on.
     */
    private static final int REPORT_SCENE_ID = 10371;

    /**
     * Config key whose JSON may set hostMaxNum, ipMaxNum, range and defaultPath; see updateConfig
     * for how missing keys and bad JSON are handled.
     */
    private static final String CONFIG_KEY = "Network.config_for_ip_test_speed";

    /**
     * Default cap on IPs tested per host; getHostSpeed uses it only when its ipMaxNums argument is
     * 0 or below.
     */
    private static int ipMaxNum = 3;

    /**
     * Cap on hosts taken from a HostSpeedRequest; limitList keeps the first hostMaxNum entries in
     * list order.
     */
    private static int hostMaxNum = 3;

    /**
     * Set from the AB key at construction and again on each AB change; one of the three flags
     * enableIpsSpeed requires.
     */
    private static boolean ipSpeedEnabled = false;

    /**
     * Gates the verbose per-step logs; this class never writes it after initialisation.
     */
    private static boolean logEnabled = true;

    /**
     * Used when an IpSpeedRequest has an empty path; it is appended straight after the IP literal,
     * so it must begin with a slash to form a valid URL.
     */
    private static String defaultPath = "/network.mp4";

    /**
     * Sent as the Range header on every speed request; bytes=0-49999 asks for the first 50000
     * bytes, which bounds how much one test downloads.
     */
    private static String range = "bytes=0-49999";

    /**
     * Pushed in through onForeground; starts true so tests are allowed before the first foreground
     * report.
     */
    private static boolean foreground = true;

    /**
     * Starts false, so enableIpsSpeed returns false until setWaitTenSec(true) has been called.
     */
    private static boolean waitTenSec = false;

    /**
     * Read with default true, so the feature counts as enabled when the experiment supplies no
     * value.
     */
    private static final String AB_ENABLE_IPSPEED_KEY = "ab_enable_ipspeed_5190";

    private static final String LOG_TAG = "IpTestManager";

    /**
     * Client built with this class's own DNS and event listener; both speed tests and probes go
     * through it.
     */
    private OkHttpClient httpClient;

    /**
     * Every callback to users of this class is invoked from a runnable posted here, and every
     * access to models happens here too.
     */
    private PddHandler handler;

    /**
     * Per-tag timing records, created by recordCallStart and removed by removeModel; a plain
     * HashMap with no locking, so it must be used only from handler runnables.
     */
    private HashMap<String, RequestTsModel> models = new HashMap<>();

    /**
     * volatile so the double-checked getInstance publishes a fully constructed instance to other
     * threads.
     */
    private static volatile IpTestManager instance;

    /**
     * Builds the client, then reads the AB flag and config once and registers listeners so later
     * changes keep the static settings current.
     */
    private IpTestManager() {
        httpClient = new OkHttpClient.Builder().dns(IpTestDns.getsInstance()).eventListener(new IpTestEventListener()).build();
        handler = NetworkHandlerProvider.getHandler();
        // The assignment inside the log arguments is what stores the initial AB value; removing
        // this log line would also remove that read.
        Logger2.i(LOG_TAG, "init enableIpSpeed:%s", (ipSpeedEnabled = AbTestManager.getBoolean(AB_ENABLE_IPSPEED_KEY, true)));
        AbTestManager.registerExpListener(AB_ENABLE_IPSPEED_KEY, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                ipSpeedEnabled = AbTestManager.getBoolean(AB_ENABLE_IPSPEED_KEY, true);
                Logger2.i(LOG_TAG, "onABChanged:%s", ipSpeedEnabled);
            }
        });
        // Initial config load; an empty value returns early and leaves the built-in defaults in
        // place.
        updateConfig(ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, ""), true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevConfig, String config) {
                // Only changes to CONFIG_KEY reload the settings; the config passed is the new
                // value, not the previous one.
                if (TextUtils.equals(CONFIG_KEY, key)) {
                    updateConfig(config, false);
                }
            }
        });

    }

    /**
     * Static so it can be called before the singleton exists; false makes enableIpsSpeed refuse
     * new tests but does not stop requests already sent.
     */
    public static void onForeground(boolean fg) {
        foreground = fg;
        Logger2.i(LOG_TAG, "IpTestManager:onForeground:%s", fg);
    }

    /**
     * An instance method writing a static field, so the value applies to every caller; tests stay
     * disabled until this is set true.
     */
    public void setWaitTenSec(boolean waitTenSec) {
        IpTestManager.waitTenSec = waitTenSec;
        Logger2.i(LOG_TAG, "IpTestManager:setWaitTenSec:%s", waitTenSec);
    }

    /**
     * An empty config returns early and keeps whatever values were last set. Missing JSON keys
     * fall back to built-in defaults, so a partial config such as {"ipMaxNum":5} also resets
     * hostMaxNum to 3 and range and defaultPath to their defaults. Malformed JSON resets all four
     * settings.
     */
    private void updateConfig(String config, boolean isInit) {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            hostMaxNum = jsonObject.optInt("hostMaxNum", 3);
            ipMaxNum = jsonObject.optInt("ipMaxNum", 3);
            range = jsonObject.optString("range", "bytes=0-49999");
            defaultPath = jsonObject.optString("defaultPath", "/network.mp4");
            Logger2.i(LOG_TAG, "hostMaxNum:%d ipMaxNum:%d  range:%s,isInit:%s", hostMaxNum, ipMaxNum, range, isInit);
        } catch (Exception e) {
            hostMaxNum = 3;
            ipMaxNum = 3;
            range = "bytes=0-49999";
            defaultPath = "/network.mp4";
            Logger2.e(LOG_TAG, "updateConfig:e:%s", e.getMessage());
        }
    }

    /**
     * True only when all three flags are true; for example, in the foreground with the AB flag on
     * but waitTenSec still false, it returns false.
     */
    public static boolean enableIpsSpeed() {
        boolean result = (ipSpeedEnabled && foreground && waitTenSec);
        Logger2.i(LOG_TAG, "enableIpSpeed:%s,foreground:%s,waitTenSec:%s", ipSpeedEnabled, foreground, waitTenSec);
        return result;
    }

    //=============== 外部接口实现 ==================================================================================//
    public static IpTestManager getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside the lock stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (IpTestManager.class) {
                if (instance == null) {
                    instance = new IpTestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取各host下ip的测速结果
     */
    public void getHostSpeed(final HostSpeedRequest hostSpeedRequest, final HostSpeedCallback callback, final int ipMaxNums) {
        // A null callback drops the request without any result. Every other outcome, failure or
        // result, reaches the callback from a runnable posted to the handler.
        if (callback == null) {
            Logger2.i(LOG_TAG, "getHostSpeed:callback is null");
            return;
        }
        // The check runs on the caller's thread, but the refusal is still posted, so it arrives
        // asynchronously like every other outcome.
        if (!enableIpsSpeed()) {
            handler.post("IpTestManager#getHostSpeed1", new Runnable() {
                @Override
                public void run() {
                    Logger2.w(LOG_TAG, "getHostSpeed current not allow ipSpeed");
                    callback.onFail(new Exception("current not allow ipSpeed"));
                }
            });
            return;
        }
        // Everything after this point, including the DNS lookups and the bookkeeping in responses,
        // runs on the handler thread.
        handler.post("IpTestManager#getHostSpeed2", new Runnable() {
            @Override
            public void run() {
                // One entry per distinct host; a null value marks a host whose test has not
                // finished, which keeps buildHostSpeedResponse returning null.
                final HashMap<String, HostItemSpeedResponse> responses = new HashMap<>();
                //1. argus have problem return directly.
                if (hostSpeedRequest == null || hostSpeedRequest.hostsList == null || hostSpeedRequest.hostsList.size() <= 0) {
                    handler.post("IpTestManager#getHostSpeed5", new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(new Exception("host list is invalid"));
                        }
                    });
                    return;
                }
                // A hostMaxNum of 0 or below gives an empty list. Like a list of only empty hosts,
                // this leaves responses empty, which is reported through onFail.
                List<String> hosts = limitList(hostSpeedRequest.hostsList, hostMaxNum);
                for (final String host : hosts) {
                    if (TextUtils.isEmpty(host)) {
                        continue;
                    }
                    // Seeding every key with null before any test starts means no host can
                    // complete the set early, so onResponse waits for all of them. Duplicate host
                    // strings share one key, so each still starts its own test and the later
                    // result overwrites the earlier one.
                    responses.put(host, null);
                }
                // Reached when every kept host is empty; onFail is called directly because this
                // code already runs on the handler.
                if (responses.isEmpty()) {
                    callback.onFail(new Exception("host list is invalid"));
                    return;
                }
                //3 dns解析
                for (final String host : hosts) {
                    // Same filter as the seeding loop, so exactly the hosts that got a null
                    // placeholder are tested.
                    if (TextUtils.isEmpty(host)) {
                        continue;
                    }
                    // The lookup is timed here, and applyDnsCost later copies this time into every
                    // IP result for the host.
                    final long dnsStartTs = SystemClock.elapsedRealtime();
                    // A null result gives null ipLists, which getIpSpeed rejects through onFail,
                    // so the host still ends up with an entry holding that exception.
                    final List<String> allIps = IpTestDns.getsInstance().lookupIpStrings(host);
                    final long dnsCost = SystemClock.elapsedRealtime() - dnsStartTs;
                    //4 构造ip speed request 回调
                    int ipMaxNumLimit = ipMaxNums <= 0 ? ipMaxNum : ipMaxNums;
                    // A positive ipMaxNums overrides the configured ipMaxNum. Example: ipMaxNums
                    // 0, ipMaxNum 3 and five resolved IPs leave the first three for testing.
                    List<String> ipLists = limitList(allIps, ipMaxNumLimit);
                    // Carries the request's path unchanged; an empty path makes getIpSpeed fall
                    // back to defaultPath.
                    IpSpeedRequest ipSpeedRequest = new IpSpeedRequest(ipLists, hostSpeedRequest.path, host);
                    // getIpSpeed already posts its callbacks to the handler; each branch here
                    // posts again before touching responses, keeping all writes to it on the
                    // handler.
                    getIpSpeed(ipSpeedRequest, new IpSpeedCallback() {
                        @Override
                        public void onResponse(final IpSpeedResponse response) {
                            handler.post("IpTestManager#getHostSpeed3", new Runnable() {
                                @Override
                                public void run() {
                                    // Overwrites the dnsCost taken from each per-request model
                                    // with this host's lookup time.
                                    applyDnsCost(response, dnsCost);
                                    HostItemSpeedResponse hostItemSpeedResponse = new HostItemSpeedResponse();
                                    hostItemSpeedResponse.host = host;
                                    hostItemSpeedResponse.allIps = allIps;
                                    // Copies the per-request map, which is keyed by request tag
                                    // rather than by IP; the realIp inside each entry tells which
                                    // address it measured.
                                    if (response != null && response.ipTestResponseMap != null && hostItemSpeedResponse.ipTestResponseMap != null) {
                                        hostItemSpeedResponse.ipTestResponseMap.clear();
                                        hostItemSpeedResponse.ipTestResponseMap.putAll(response.ipTestResponseMap);
                                    }
                                    // Replaces this host's null placeholder; once no null remains,
                                    // the build below returns a full response.
                                    responses.put(host, hostItemSpeedResponse);
                                    // Returns null while any host is still pending, so the host
                                    // that fills the last placeholder is the one that triggers
                                    // onResponse.
                                    HostSpeedResponse speedResponse = buildHostSpeedResponse(responses);
                                    if (speedResponse != null) {
                                        callback.onResponse(speedResponse);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(final Exception e) {
                            handler.post("IpTestManager#getHostSpeed4", new Runnable() {
                                @Override
                                public void run() {
                                    // The failure entry carries allIps and the exception but no
                                    // host field; its key in responseHashMap identifies the host.
                                    HostItemSpeedResponse hostItemSpeedResponse = new HostItemSpeedResponse();
                                    hostItemSpeedResponse.allIps = allIps;
                                    hostItemSpeedResponse.exception = e;
                                    responses.put(host, hostItemSpeedResponse);
                                    HostSpeedResponse speedResponse = buildHostSpeedResponse(responses);
                                    if (speedResponse != null) {
                                        callback.onResponse(speedResponse);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * A null response or map leaves everything unchanged; entries with empty keys or null values
     * are skipped.
     */
    private void applyDnsCost(IpSpeedResponse ipSpeedResponse, final long cost) {
        if (ipSpeedResponse == null || ipSpeedResponse.ipTestResponseMap == null) {
            return;
        }
        Set<String> keys = ipSpeedResponse.ipTestResponseMap.keySet();
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            IpTestResponse ipTestResponse = ipSpeedResponse.ipTestResponseMap.get(key);
            if (ipTestResponse != null) {
                ipTestResponse.dnsCost = cost;
            }
        }
    }

    /**
     * 限制list的大小
     */
    private <T> List<T> limitList(List<T> list, int maxCount) {
        // Copies only when the list is longer than maxCount; otherwise the same list object, or
        // null, comes back. Example: five IPs with maxCount 3 give a new list of the first three,
        // while two IPs with maxCount 3 return the original list. A maxCount of 0 or less with a
        // non-empty list gives an empty copy.
        List<T> tmps = new ArrayList<>();
        if (list != null && list.size() > maxCount) {
            for (int i = 0; i < maxCount; i++) {
                tmps.add(list.get(i));
            }
            return tmps;
        }
        return list;
    }

    /**
     * 网络下载速度和time
     */
    public void getIpSpeed(final IpSpeedRequest ipSpeedRequest, final IpSpeedCallback callback) {
        // Sends one ranged GET per valid IP and reports once every request has either failed or
        // answered; a single request's failure does not end the call but becomes an entry with
        // isOnFailure set.
        if (callback == null) {
            Logger2.e(LOG_TAG, "getIpSpeed call back is null");
            return;
        }
        // Checked on the caller's thread; as in getHostSpeed, the refusal is posted rather than
        // delivered inline.
        if (!enableIpsSpeed()) {
            handler.post("IpTestManager#getIpSpeed1", new Runnable() {
                @Override
                public void run() {
                    Logger2.w(LOG_TAG, "getIpSpeed current not allow ipSpeed");
                    callback.onFail(new Exception("current not allow ipSpeed"));
                }
            });
            return;
        }
        // Rejects a missing request, an empty IP list or an empty host; the host is required
        // because it becomes the Host header of each request.
        if (ipSpeedRequest == null
                || ipSpeedRequest.ipLists == null || ipSpeedRequest.ipLists.size() <= 0
                || callback == null || TextUtils.isEmpty(ipSpeedRequest.host)) {
            handler.post("IpTestManager#getIpSpeed6", new Runnable() {
                @Override
                public void run() {
                    callback.onFail(new Exception("argus  has problem!"));
                    Logger2.e(LOG_TAG, "argus  has problem!");
                }
            });
            return;
        }

        // Keyed by a fresh UUID tag per request; the value side stays null until that request
        // finishes, which is how buildIpSpeedResponse tells when all are done. Filled here on the
        // caller's thread before being handed to the handler.
        final HashMap<String, Pair2<Request, IpTestResponse>> pending = new HashMap<>();

        for (String ip : ipSpeedRequest.ipLists) {
            // Entries that are not valid IP literals are skipped; repeated IPs are not removed, so
            // a duplicate is tested twice under two tags.
            if (!IpAddressUtils.isValidIp(ip)) {
                Logger2.i(LOG_TAG, "ip is invalid! %s", ip);
                continue;
            }
            String finalUrl = IpAddressUtils.isIpv4(ip) ? "http://" + ip + (!TextUtils.isEmpty(ipSpeedRequest.path) ? ipSpeedRequest.path : defaultPath) : "http://[" + ip + "]" + (!TextUtils.isEmpty(ipSpeedRequest.path) ? ipSpeedRequest.path : defaultPath);
            // The tag travels on the request, and the result handling below looks up models with
            // the same tag, so timings recorded under it can be matched to this result.
            String tag = StringUtil.get32UUID();
            // The connection goes to the IP while the Host header carries the real host name, so
            // the server answers as it would for that host.
            Request request = new Request.Builder().url(finalUrl).method("GET",
                    (RequestBody) null).header("Host", ipSpeedRequest.host).header("Range",
                    range).tag(tag).build();
            if (logEnabled) {
                Logger2.i(LOG_TAG, "Request:%s", request.toString());
            }
            // A null value marks this request as outstanding.
            pending.put(tag, new Pair2<Request, IpTestResponse>(request, null));
        }
        //4 没有發請求的url.
        if (pending.isEmpty()) {
            handler.post("IpTestManager#getIpSpeed2", new Runnable() {
                @Override
                public void run() {
                    callback.onFail(new Exception("ip is invalid!"));
                }
            });
            return;
        }
        //5 发请求
        handler.post("IpTestManager#getIpSpeed3", new Runnable() {
            @Override
            public void run() {
                for (final String tag : pending.keySet()) {
                    final Pair2<Request, IpTestResponse> pair = pending.get(tag);
                    if (pair.key != null) {
                        httpClient.newCall(pair.key).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                // Posting keeps the write to pair.value and the completion check
                                // on the handler; with the handler running one runnable at a time,
                                // two requests finishing together cannot both miss or both trigger
                                // the final callback.
                                handler.post("IpTestManager#getIpSpeed4", new Runnable() {
                                    @Override
                                    public void run() {
                                        IpTestResponse ipTestResponse = new IpTestResponse();
                                        ipTestResponse.exception = e;
                                        ipTestResponse.isOnFailure = true;

                                        // No timing data is copied on this path; only the
                                        // exception and isOnFailure are set.
                                        pair.value = ipTestResponse;

                                        // Drops this tag's timing model; scene 3 marks the
                                        // speed-test failure path in the log.
                                        removeModel(tag, 3);
                                        IpSpeedResponse wrapper = buildIpSpeedResponse(pending);
                                        if (wrapper != null) {
                                            callback.onResponse(wrapper);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Runs on an OkHttp thread: the body is read fully here and the
                                // response is closed in finally so the connection is released even
                                // when reading throws. A read error leaves code -1 and bytes null.
                                byte[] body = null;
                                int responseCode = -1;
                                Headers responseHeaders = null;
                                if (response != null) {
                                    try {
                                        body = response.body() != null ? response.body().bytes() :
                                                null;
                                        responseCode = response.code();
                                        responseHeaders = response.headers();
                                    } catch (Exception e) {
                                        Logger2.e(LOG_TAG, "onResponse");
                                    } finally {
                                        response.close();
                                    }
                                }
                                final byte[] bytes = body;
                                final int code = responseCode;
                                final Headers headers = responseHeaders;

                                handler.post("IpTestManager#getIpSpeed5", new Runnable() {
                                    @Override
                                    public void run() {
                                        IpTestResponse ipTestResponse = new IpTestResponse();
                                        ipTestResponse.httpCode = code;
                                        ipTestResponse.headers = headers;
                                        // The model must be read before removeModel below;
                                        // removeModel posts its removal, so it runs only after
                                        // this runnable.
                                        RequestTsModel model = models.get(tag);
                                        if (model != null) {
                                            // Stored on the model so the report sent from
                                            // removeModel carries the HTTP code.
                                            model.httpCode = code;
                                            // Speed needs a positive allCost, which exists only
                                            // after recordCallEnd or recordCallFailed has run
                                            // computeCosts for this tag; otherwise speed stays 0.
                                            if (model.allCost > 0 && bytes != null) {
                                                // Bytes per millisecond divided by 1.024 gives KiB
                                                // per second. Example: 50000 bytes in an allCost of
                                                // 500 ms gives 50000 / 512, about 97.7.
                                                ipTestResponse.speed = (double) bytes.length / (model.allCost * 1.024f);
                                                Logger2.i(LOG_TAG, "realdIp:" + model.realIp + ", ipSpeed:" + ipTestResponse.speed + "kB/s");
                                            }
                                            fillIpTestResponse(ipTestResponse, model);
                                        } else {
                                            Logger2.e(LOG_TAG, "tag:%s  getIpSpeed model is null!", tag);
                                        }
                                        removeModel(tag, 4);
                                        // Setting value is what marks this request done for
                                        // buildIpSpeedResponse.
                                        pair.value = ipTestResponse;
                                        IpSpeedResponse wrapper = buildIpSpeedResponse(pending);
                                        if (wrapper != null) {
                                            callback.onResponse(wrapper);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Returns null as soon as one host still holds null; otherwise copies every entry. With two
     * hosts where one is pending it returns null, and once both are set it returns both.
     */
    private static HostSpeedResponse buildHostSpeedResponse(HashMap<String, HostItemSpeedResponse> responses) {
        HostSpeedResponse hostSpeedResponse = new HostSpeedResponse();
        for (String key : responses.keySet()) {
            if (responses.get(key) == null) {
                return null;
            }
            if (hostSpeedResponse.responseHashMap != null) {
                hostSpeedResponse.responseHashMap.put(key, responses.get(key));
            }
        }
        return hostSpeedResponse;
    }

    /**
     * Same rule per request: null while any pair's value is null, else a map from tag to result.
     * Keys are request tags, not IPs.
     */
    private static IpSpeedResponse buildIpSpeedResponse(HashMap<String, Pair2<Request, IpTestResponse>> pending) {
        IpSpeedResponse wrapper = new IpSpeedResponse();
        for (String key : pending.keySet()) {
            Pair2<Request, IpTestResponse> pair2 = pending.get(key);
            if (pair2.value == null) {
                return null;
            }
            if (wrapper.ipTestResponseMap != null) {
                wrapper.ipTestResponseMap.put(key, pair2.value);
            }
        }
        return wrapper;
    }

    /**
     * Copies the costs computeCosts had set when this runs, with the model's secureCost becoming
     * tlsCost; phases never recorded stay 0.
     */
    private void fillIpTestResponse(IpTestResponse response, RequestTsModel model) {
        response.allCost = model.allCost;
        response.dnsCost = model.dnsCost;
        response.connectCost = model.connectCost;
        response.tlsCost = model.secureCost;
        response.requestHeaderCost = model.requestHeadersCost;
        response.requestBodyCost = model.requestBodyCost;
        response.responseHeaderCost = model.responseHeaderCost;
        response.responseBodyCost = model.responseBodyCost;
        response.realIp = model.realIp;
    }

    /**
     * Like fillIpTestResponse, plus probe-only fields: transferCost repeats responseHeaderCost,
     * and recvCost is the gap between the end of response headers and the end of the body.
     */
    private void fillProbeResponse(ProbeResponse response, RequestTsModel model) {
        response.allCost = model.allCost;
        response.dnsCost = model.dnsCost;
        response.connectCost = model.connectCost;
        response.tlsCost = model.secureCost;
        response.requestHeaderCost = model.requestHeadersCost;
        response.requestBodyCost = model.requestBodyCost;
        response.responseHeaderCost = model.responseHeaderCost;
        response.responseBodyCost = model.responseBodyCost;
        response.realIp = model.realIp;
        response.transferCost = model.responseHeaderCost;
        response.serverCost = model.serverCost;
        // Both stamps are needed; for example, headers ending at 1200 and the body at 1450 give
        // recvCost 250. Without both, recvCost stays 0.
        if (model.responseBodyEndTs > 0 && model.responseHeadersEndTs > 0) {
            response.recvCost = model.responseBodyEndTs - model.responseHeadersEndTs;
        }
    }

    /**
     * Sends a copy of the caller's request through this client and reports the response or failure
     * together with the timings recorded under a tag prefixed probe. Any exception while building
     * or enqueuing is caught and reported through onFail with null call and response.
     */
    public void getProbeTestResult(final ProbeHttpRequest requestWrapper, final ProbeCallback callback) {
        try {
            if (callback == null) {
                Logger2.e(LOG_TAG, "getIpSpeed call back is null");
                return;
            }
            // The probe prefix keeps these tags distinct from the bare UUID tags that speed tests
            // put into the same models map.
            final String tag = "probe" + StringUtil.get32UUID();
            // A missing request or URL is answered with onFail carrying no call and no response.
            if (requestWrapper == null || requestWrapper.request == null || requestWrapper.request.url() == null) {
                handler.post("IpTestManager#getProbeTestResult2", new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail(null, null, new Exception("ProbeRequest is null!"));
                            Logger2.e(LOG_TAG, "getProbeTest request is null ");
                        }
                    }
                });
                return;
            }
            if (callback == null) {
                Logger2.e(LOG_TAG, "callback is null return!");
                return;
            }
            final String url = requestWrapper.request.url().toString();
            // The copy asks for Connection: close and carries two tags: the ProbeHttpRequest under
            // its own class and the string tag that keys models.
            Request.Builder newBuilder = requestWrapper.request.newBuilder().url(url).header("Connection", "close").tag(ProbeHttpRequest.class, requestWrapper).tag(tag);
            Request newRequest = newBuilder.build();
            httpClient.newCall(newRequest).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Delivered on the handler with whatever timings the model holds at that
                    // point; a null exception is replaced, so onFail always receives one.
                    handler.post("IpTestManager#getProbeTestResult", new Runnable() {
                        @Override
                        public void run() {
                            if (e != null) {
                                Logger2.e(LOG_TAG, "Exception:%s", e.getMessage());
                            }
                            ProbeResponse probeResponse = new ProbeResponse();
                            RequestTsModel model = models.get(tag);
                            if (model != null) {
                                fillProbeResponse(probeResponse, model);
                            } else {
                                Logger2.e(LOG_TAG, "tag:%s  getProbeTestResult model is null!", tag);
                            }
                            callback.onFail(call, probeResponse, e == null ? new IOException("originException is null!") : e);
                            // Scene 1 marks probe failure and scene 2 probe success in the log;
                            // removal happens after the callback has read the model.
                            removeModel(tag, 1);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException {
                    // Runs on an OkHttp thread: the body is read as a string and the response
                    // closed in finally; a read error leaves an empty body and code -1.
                    String body = "";
                    int responseCode = -1;
                    Headers responseHeaders = null;
                    if (response != null) {
                        try {
                            if (response.body() != null) {
                                body = response.body().string();
                            }
                            responseCode = response.code();
                            responseHeaders = response.headers();
                        } catch (Exception e) {
                            Logger2.e(LOG_TAG, "onResponse");
                        } finally {
                            response.close();
                        }
                    }
                    final String httpBody = body;
                    final int code = responseCode;
                    final Headers headers = responseHeaders;
                    handler.post("IpTestManager#getProbeTestResult1", new Runnable() {
                        @Override
                        public void run() {
                            ProbeResponse probeResponse = new ProbeResponse();
                            probeResponse.httpBody = httpBody;
                            probeResponse.httpCode = code;
                            probeResponse.headers = headers;
                            RequestTsModel model = models.get(tag);
                            if (model != null) {
                                fillProbeResponse(probeResponse, model);
                            } else {
                                Logger2.e(LOG_TAG, "tag:%s  getProbeTestResult model is null!", tag);
                            }
                            callback.onResponse(call, probeResponse);
                            removeModel(tag, 2);
                        }
                    });
                }
            });
        } catch (final Exception e) {
            // Exceptions from the setup above land here and are delivered on the handler with null
            // call and response.
            handler.post("IpTestManager#getProbeTestResult3", new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFail(null, null, e);
                    }
                    Logger2.e(LOG_TAG, "getProbeTestResult :%s", e.getMessage());
                }
            });
        }
    }

    private String replaceHostInUrl(String url, String ip, boolean ipv4) {
        String hostName = getHostFromUrl(url);
        if (!TextUtils.isEmpty(hostName)) {
            return url.replaceFirst(hostName, ipv4 ? ip : "[" + ip + "]");
        }
        return url;
    }

    private String toHttpUrl(String url) {
        if (url.startsWith("https")) {
            return url.replaceFirst("https", "http");
        }
        return url;
    }

    /**
     * Returns an empty string when parsing throws or yields null; otherwise whatever Uri.getHost
     * returns, which can be null for a URL with no authority.
     */
    public static String getHostFromUrl(String url) {
        String host = "";
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                Logger2.e(LOG_TAG, "url:%s parse null", url);
                return "";
            }
            host = uri.getHost();
        } catch (Exception e) {
        }
        return host;
    }


    //================= call start  end ============================================================================//

    public void recordCallStart(final String tag) {
        // The timestamp is taken before posting, so handler queue delay does not shift it. This is
        // the only method that creates a model; the other record methods update a model only if it
        // exists, so their posts must run after this one for the same tag. A repeated start for a
        // live tag reuses the model and overwrites callStartTs.
        if (!TextUtils.isEmpty(tag)) {
            final long callStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordCallStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model == null) {
                        model = new RequestTsModel();
                        model.tag = tag;
                        models.put(tag, model);
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordCallStart->tag:%s put model", tag);
                        }
                    }
                    model.callStartTs = callStartTs;
                    if (logEnabled) {
                        Logger2.i(LOG_TAG, "recordCallStart->tag:%s", tag);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as the other record methods: stamp on the caller's thread, store on the
     * handler, and ignore tags that have no model.
     */
    public void recordDnsStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long dnsstartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordDnsStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.dnsStartTs = dnsstartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordDnsStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Paired with dnsStartTs to give dnsCost in computeCosts.
     */
    public void recordDnsEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long dnsEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordDnsEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.dnsEndTs = dnsEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordDnsEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Start of the connect interval, which computeCosts later shortens by the TLS time.
     */
    public void recordConnectStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long connectStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordConnectStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.connectStartTs = connectStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordConnectStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Start of the TLS interval; secureCost is end minus start.
     */
    public void recordsecureConnectStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long secureConnectStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordsecureConnectStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.secureConnectStartTs = secureConnectStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordsecureConnectStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes the TLS interval whose length is subtracted from connectCost.
     */
    public void recordSecureConnectEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long secureConnectEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordSecureConnectEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.secureConnectEndTs = secureConnectEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordSecureConnectEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }


    /**
     * End of the connect interval, which includes the TLS handshake that computeCosts subtracts.
     */
    public void recordConnectEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long connectEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordConnectEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.connectEndTs = connectEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordConnectEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }


    public void recordConnectFailed(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long connectFailedTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordConnectFailed", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.connectFailedTs = connectFailedTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordConnectFailed->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    public void recordConnectionAcquired(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long connectionAcquiredTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordConnectionAcquired", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.connectionAcquiredTs = connectionAcquiredTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordConnectionAcquired->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    public void recordConectionReleased(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long connectionReleasedTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordConectionReleased", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.connectionReleasedTs = connectionReleasedTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordConectionReleased->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Paired with requestHeadersEndTs to give requestHeadersCost.
     */
    public void recordRequestHeadersStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long requestHeadersStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManger#recordRequestHeadersStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.requestHeadersStartTs = requestHeadersStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordRequestHeadersStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    public void recordRequestHeadersEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long requestHeadersEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordRequestHeadersEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.requestHeadersEndTs = requestHeadersEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordRequestHeadersEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Paired with requestBodyEndTs to give requestBodyCost; a request with no body may never
     * record these, leaving that cost 0.
     */
    public void recordRequestBodyStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long requestBodyStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordRequestBodyStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.requestBodyStartTs = requestBodyStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordRequestBodyStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    public void recordRequestBodyEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long requestBodyEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordRequestBodyEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.requestBodyEndTs = requestBodyEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordRequestBodyEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Response header start and end give responseHeaderCost, which probes also report as
     * transferCost.
     */
    public void recordResponseHeadersStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long responseHeadersStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordResponseHeadersStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.responseHeadersStartTs = responseHeadersStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordResponseHeadersStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * This end stamp also opens the recvCost interval in fillProbeResponse.
     */
    public void recordResponseHeadersEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long responseHeadersEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordResponseHeadersEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.responseHeadersEndTs = responseHeadersEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordResponseHeadersEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    public void recordResponseBodyStart(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long responseBodyStartTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordResponseBodyStart", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.responseBodyStartTs = responseBodyStartTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordResponseBodyStart->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * This end stamp also closes recvCost for probes.
     */
    public void recordResponseBodyEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long responseBodyEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordResponseBodyEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.responseBodyEndTs = responseBodyEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordResponseBodyEnd->tag:%s", tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * The success-path trigger for computeCosts; until it or recordCallFailed runs, allCost is 0
     * and getIpSpeed reports no speed.
     */
    public void recordCallEnd(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            final long callEndTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordCallEnd", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.callEndTs = callEndTs;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordCallEnd->tag:%s", tag);
                        }
                        computeCosts(model);
                    }
                }
            });
        }
    }

    /**
     * Sets callEndTs as well as callEndFailed, so allCost is computed for failed calls too; a null
     * exception gives an empty errorMsg.
     */
    public void recordCallFailed(final String tag, final Exception e) {
        if (!TextUtils.isEmpty(tag)) {
            final long callEnddFaildTs = SystemClock.elapsedRealtime();
            handler.post("IpTestManager#recordCallFailed", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.callEndFailed = model.callEndTs = callEnddFaildTs;
                        model.requestFail = true;
                        model.errorMsg = e != null ? e.getMessage() : "";
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordCallFailed->tag:%s", tag);
                        }
                        computeCosts(model);
                    }
                }
            });
        }
    }

    /**
     * Takes no timestamp; stores the address the call used, which becomes realIp in results and
     * the ip tag in the report.
     */
    public void recordVip(final String tag, final String ip) {
        if (!TextUtils.isEmpty(tag)) {
            handler.post("IpTestManager#recordVip", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.realIp = ip;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordVip->tag:%s ,ip:%s", tag, ip);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores a cost supplied by the caller as is; among results, only probes carry it, as
     * serverCost.
     */
    public void recordServerCost(final String tag, final long cost) {
        if (!TextUtils.isEmpty(tag)) {
            handler.post("IpTestManger#recordServerCost", new Runnable() {
                @Override
                public void run() {
                    RequestTsModel model = models.get(tag);
                    if (model != null) {
                        model.serverCost = cost;
                        if (logEnabled) {
                            Logger2.i(LOG_TAG, "recordServeCost->tag:%s, cost:%d", tag, cost);
                        }
                    }
                }
            });
        }
    }



    /**
     * Each interval is computed only when both stamps are non-zero, since an unset stamp is 0; a
     * phase that never happened keeps its previous cost, which is 0 on a new model.
     */
    private void computeCosts(RequestTsModel model) {
        if (model == null) {
            return;
        }
        if (model.dnsStartTs > 0 && model.dnsEndTs > 0) {
            model.dnsCost = model.dnsEndTs - model.dnsStartTs;
        }
        if (model.connectStartTs > 0 && model.connectEndTs > 0) {
            model.connectCost = model.connectEndTs - model.connectStartTs;
        }
        if (model.secureConnectEndTs > 0 && model.secureConnectStartTs > 0) {
            model.secureCost = model.secureConnectEndTs - model.secureConnectStartTs;
        }
        // The connect interval contains the TLS handshake, so that time is removed. Example:
        // connect from 100 to 400 and TLS from 250 to 380 give secureCost 130 and connectCost 300
        // - 130 = 170.
        model.connectCost -= model.secureCost;
        if (model.requestHeadersEndTs > 0 && model.requestHeadersStartTs > 0) {
            model.requestHeadersCost = model.requestHeadersEndTs - model.requestHeadersStartTs;
        }
        if (model.requestBodyEndTs > 0 && model.requestBodyStartTs > 0) {
            model.requestBodyCost = model.requestBodyEndTs - model.requestBodyStartTs;
        }
        if (model.responseHeadersEndTs > 0 && model.responseHeadersStartTs > 0) {
            model.responseHeaderCost = model.responseHeadersEndTs - model.responseHeadersStartTs;
        }
        if (model.responseBodyEndTs > 0 && model.responseBodyStartTs > 0) {
            model.responseBodyCost = model.responseBodyEndTs - model.responseBodyStartTs;
        }
        // allCost covers the whole call, from start to normal end or failure, since
        // recordCallFailed also sets callEndTs.
        if (model.callEndTs > 0 && model.callStartTs > 0) {
            model.allCost = model.callEndTs - model.callStartTs;
        }
        if (logEnabled) {
            Logger2.i(LOG_TAG, "collectCost->tag:%s,result:%s", model.tag, model.toString());
        }
    }

    /**
     * Posted rather than done inline, so it runs after runnables already queued on the handler for
     * this tag. When the AB flow-control key is on, the removed model's costs, HTTP code and
     * failure info are reported under REPORT_SCENE_ID; scene only appears in the log.
     */
    private void removeModel(final String tag, final int scene) {
        if (!TextUtils.isEmpty(tag)) {
            handler.post("IpTestManager#removeModel", new Runnable() {
                @Override
                public void run() {
                    // remove returns the model, so its values can still be reported after it has
                    // left the map; nothing is reported for a tag with no model.
                    RequestTsModel model = models.remove(tag);
                    if (model != null && AbTestManager.getAbTest().isFlowControl("ab_enable_report_ipSpeed_result_to_cmtv_5190", false)) {
                        Map<String, String> tags = new HashMap<>();
                        Map<String, Long> longData = new HashMap<>();
                        Map<String, String> fields = new HashMap<>();
                        // realIp is null when recordVip never ran for this tag.
                        tags.put("ip", model.realIp);
                        fields.put("tag", model.tag);
                        fields.put("httpCode", String.valueOf(model.httpCode));
                        // String.valueOf turns a null errorMsg into the text null.
                        fields.put("errorMsg", String.valueOf(model.errorMsg));
                        fields.put("requestFail", String.valueOf(model.requestFail));
                        longData.put("dnsCost", model.dnsCost);
                        longData.put("connectCost", model.connectCost);
                        longData.put("secureCost", model.secureCost);
                        longData.put("requestHeadersCost", model.requestHeadersCost);
                        longData.put("requestBodyCost", model.requestBodyCost);
                        longData.put("responseHeaderCost", model.responseHeaderCost);
                        longData.put("responseBodyCost", model.responseBodyCost);
                        longData.put("allCost", model.allCost);
                        EventTracker.getInstance().report(REPORT_SCENE_ID, tags, fields, longData);
                        Logger2.i(LOG_TAG, "tags:%s fileds:%s longData:%s", tags, fields, longData);
                    }
                    if (logEnabled) {
                        Logger2.i(LOG_TAG, "removeModel->tag:%s scene:%d", tag, scene);
                    }
                }
            });
        }
    }

    //=============== 内部类  ===== ================================================================================//
    public static class Pair2<K, V> {
        /**
         * In getIpSpeed, key holds the outgoing request and value is filled with the result when
         * that request finishes; both fields are mutable.
         */
        public K key;
        public V value;

        public Pair2(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Input to getIpSpeed: IP literals to test, the request path (empty means defaultPath) and the
     * host sent as the Host header.
     */
    public static class IpSpeedRequest {
        public List<String> ipLists;
        public String path;
        public String host;

        public IpSpeedRequest(List<String> ipLists, String path, String host) {
            this.ipLists = ipLists;
            this.path = path;
            this.host = host;
        }
    }

    /**
     * Input to getHostSpeed; hostsList is trimmed to hostMaxNum and path is passed to each
     * per-host test.
     */
    public static class HostSpeedRequest {
        public List<String> hostsList;
        public String path;
        public int type;

        public HostSpeedRequest(List<String> hostsList, String path, int type) {
            this.hostsList = hostsList;
            this.path = path;
            this.type = type;
        }
    }

    /**
     * responseHashMap maps each tested host to its result once all hosts have finished.
     */
    public static class HostSpeedResponse {
        public List<String> allHosts = new ArrayList<>();
        public HashMap<String, HostItemSpeedResponse> responseHashMap = new HashMap<>();
    }

    /**
     * Either ipTestResponseMap, keyed by request tag, is filled or exception is set when the
     * host's test failed as a whole; allIps lists every resolved address before trimming.
     */
    public static class HostItemSpeedResponse {
        public String host;
        public List<String> allIps = new ArrayList<>();
        public Exception exception;
        public Map<String, IpTestResponse> ipTestResponseMap = new HashMap<>();
    }

    /**
     * Maps each request tag to its IpTestResponse; returned only once every request has a result.
     */
    public static class IpSpeedResponse {
        public Map<String, IpTestResponse> ipTestResponseMap = new HashMap<>();
    }

    /**
     * The request is copied rather than sent as is, and this object rides on the copy as a tag
     * under its own class.
     */
    public static class ProbeHttpRequest {
        public Request request;
        public String reserveIp;

        public ProbeHttpRequest(Request request, String reserveIp) {
            this.request = request;
            this.reserveIp = reserveIp;
        }
    }

    /**
     * Per-request result: speed in KiB per second, costs in milliseconds of elapsed realtime.
     * httpCode stays 0 on the failure path, where only exception and isOnFailure are set.
     */
    public static class IpTestResponse {
        public int httpCode;
        public double speed;
        public long allCost;
        public long dnsCost;
        public long connectCost;
        public long tlsCost;
        public long requestHeaderCost;
        public long requestBodyCost;
        public long responseHeaderCost;
        public long responseBodyCost;
        public Exception exception;
        public String realIp;
        public boolean isOnFailure;
        public Headers headers;
    }

    /**
     * Probe result; besides the copied costs it holds the body as text, transferCost, serverCost
     * and recvCost.
     */
    public static class ProbeResponse {
        public long allCost;
        public long dnsCost;
        public long connectCost;
        public long tlsCost;
        public long requestHeaderCost;
        public long requestBodyCost;
        public long responseHeaderCost;
        public long responseBodyCost;
        public long serverCost;
        public String realIp;
        public String httpBody;
        public long transferCost;
        public long sendCost;
        public long recvCost;
        public int httpCode;
        public Headers headers;
    }

    /**
     * Stamps are SystemClock.elapsedRealtime milliseconds, 0 meaning not recorded; cost fields are
     * derived from them by computeCosts. httpCode starts at -1 so an unset code is distinguishable
     * from a real one in the report.
     */
    public static class RequestTsModel {
        String tag = "";
        long callStartTs;
        long dnsStartTs;
        long dnsEndTs;
        long connectStartTs;
        long secureConnectStartTs;
        long secureConnectEndTs;
        long connectEndTs;
        long connectFailedTs;
        long connectionAcquiredTs;
        long connectionReleasedTs;
        long requestHeadersStartTs;
        long requestHeadersEndTs;
        long requestBodyStartTs;
        long requestBodyEndTs;
        long responseHeadersStartTs;
        long responseHeadersEndTs;
        long responseBodyStartTs;
        long responseBodyEndTs;
        long callEndTs;
        long callEndFailed;
        String realIp;

        long dnsCost;
        long connectCost;
        long secureCost;
        long requestHeadersCost;
        long requestBodyCost;
        long responseHeaderCost;
        long responseBodyCost;
        long allCost;
        long serverCost;
        boolean requestFail;
        int httpCode = -1;
        String errorMsg;

        /**
         * Used by computeCosts' log line; lists every stamp and cost except serverCost.
         */
        @Override
        public String toString() {
            return "RequestTsModel{" +
                    "tag='" + tag + '\'' +
                    ", callStartTs=" + callStartTs +
                    ", dnsStartTs=" + dnsStartTs +
                    ", dnsEndTs=" + dnsEndTs +
                    ", connectStartTs=" + connectStartTs +
                    ", secureConnectStartTs=" + secureConnectStartTs +
                    ", secureConnectEndTs=" + secureConnectEndTs +
                    ", connectEndTs=" + connectEndTs +
                    ", connectFailedTs=" + connectFailedTs +
                    ", connectionAcquiredTs=" + connectionAcquiredTs +
                    ", connectionReleasedTs=" + connectionReleasedTs +
                    ", requestHeadersStartTs=" + requestHeadersStartTs +
                    ", requestHeadersEndTs=" + requestHeadersEndTs +
                    ", requestBodyStartTs=" + requestBodyStartTs +
                    ", requestBodyEndTs=" + requestBodyEndTs +
                    ", responseHeadersStartTs=" + responseHeadersStartTs +
                    ", responseHeadersEndTs=" + responseHeadersEndTs +
                    ", responseBodyStartTs=" + responseBodyStartTs +
                    ", responseBodyEndTs=" + responseBodyEndTs +
                    ", callEndTs=" + callEndTs +
                    ", callEndFailed=" + callEndFailed +
                    ", realIp='" + realIp + '\'' +
                    ", dnsCost=" + dnsCost +
                    ", connectCost=" + connectCost +
                    ", secureCost=" + secureCost +
                    ", requestHeadersCost=" + requestHeadersCost +
                    ", requestBodyCost=" + requestBodyCost +
                    ", responseHeaderCost=" + responseHeaderCost +
                    ", responseBodyCost=" + responseBodyCost +
                    ", allCost=" + allCost +
                    ", requestFail=" + requestFail +
                    ", httpCode=" + httpCode +
                    ", errorMsg='" + errorMsg + '\'' +
                    '}';
        }
    }

    //=============== 内部接口  ====== ==============================================================================//
    public interface HostSpeedCallback {
        /**
         * onResponse fires when every host has a result, including hosts whose test failed; onFail
         * is used only when the request cannot run at all.
         */
        void onResponse(HostSpeedResponse response);

        void onFail(Exception e);
    }

    public interface IpSpeedCallback {
        /**
         * onResponse comes once all requests have ended, with per-request failures inside the map;
         * onFail covers disabled tests, bad arguments and no valid IP.
         */
        void onResponse(IpSpeedResponse speedResponse);

        void onFail(Exception e);

    }

    public interface ProbeCallback {
        /**
         * call and probeResponse are null when the probe could not be sent at all.
         */
        void onResponse(Call call, ProbeResponse probeResponse);

        void onFail(Call call, ProbeResponse probeResponse, Exception specificException);
    }
}
