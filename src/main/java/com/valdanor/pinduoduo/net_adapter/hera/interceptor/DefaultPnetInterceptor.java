/*
 * Sends okhttp requests through the native pnet client when the pnet manager allows the URL and
 * pnet is enabled, and otherwise passes them down the okhttp chain. intercept decides the route,
 * adds anti-token and signature headers, and calls sendWithPnet, which turns body, cookies,
 * headers, pre-resolved IPs and timeouts into an StRequest and hands it to a lazily built shared
 * PnetClient. The calling thread then blocks in a PnetResponseWaiter until a native callback or
 * the wait timeout fills a PnetResult. The waiter turns the native response into an okhttp
 * Response, saves cookies, reports failures to the pnet manager and copies transfer metrics into
 * the call's RequestDetail. The static client, its lock and two one-shot flags are shared by all
 * instances.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import okio.Buffer;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.pnet.PnetClient;
import com.valdanor.basiccomponent.pnet.PnetException;
import com.valdanor.basiccomponent.pnet.PnetListenerHolder;
import com.valdanor.basiccomponent.pnet.TaskResponse;
import com.valdanor.basiccomponent.pnet.TaskResponseCallback;
import com.valdanor.basiccomponent.pnet.loader.SoLoadState;
import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.StTransMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.TDnsType;
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TMethodType;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.http.dns.IpControlLogic;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_adapter.BaseNetAdapter;
import com.valdanor.pinduoduo.net_adapter.DefaultNetAdapter;
import com.valdanor.pinduoduo.net_adapter.NetEventListener;
import com.valdanor.pinduoduo.net_adapter.hera.pnet.PnetApiManager;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.exception.NetworkException;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_interface.hera.DualNetworkEnhanceManager;
import com.valdanor.pinduoduo.net_interface.hera.guard.RequestGuardHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each instance holds its cookie jar and adapters, while the native client and the init and
 * registration flags are static and shared by every instance.
 */
public class DefaultPnetInterceptor implements Interceptor {
    /**
     * Protocol of the responses built from pnet results. Stock okhttp has no value for a private
     * protocol, so they carry HTTP/1.1.
     */
    private static final Protocol PNET_PROTOCOL = Protocol.HTTP_1_1;

    /**
     * Set by the first intercept that finds pnet allowed, so the asynchronous init is started once
     * per process; being public, other code can read or reset it.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Makes sure the network handler is registered once, on the first send that obtains a client.
     */
    private static final AtomicBoolean callbackRegistered = new AtomicBoolean(false);
    private final CookieJar cookieJar;
    private final AbstractMultiActiveAdapter multiActiveAdapter;
    /**
     * Never null after construction, because the constructor substitutes a DefaultNetAdapter, so
     * later calls on it need no null check.
     */
    private final BaseNetAdapter adapterListener;


    /**
     * Returns an empty string in this class; sendWithPnet takes the QUIC branch only when this
     * value is non-empty, and intercept copies it into the listener for H3 hosts.
     */
    public String getPreferredHost() {
        return "";
    }

    /**
     * Returns false whatever the argument is.
     */
    public boolean isHttp3Enabled(String isHttp3Enabled) {
        return false;
    }

    /**
     * A null adapterListener is replaced by a DefaultNetAdapter; cookieJar and multiActiveAdapter
     * may stay null and are checked where they are used.
     */
    public DefaultPnetInterceptor(CookieJar cookieJar,AbstractMultiActiveAdapter multiActiveAdapter,  BaseNetAdapter adapterListener) {
        this.cookieJar = cookieJar;
        this.multiActiveAdapter = multiActiveAdapter;
        if (adapterListener == null) {
            this.adapterListener = new DefaultNetAdapter();
        } else {
            this.adapterListener = adapterListener;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Defaults to 3 when the request has no Options tag; the value is only logged and written
        // back to the options on the fallback path.
        int originPolicy = 3;

        Options options = request.tag(Options.class);
        if (options != null) {
            originPolicy = options.getOriginPolicy();
        }
        RequestDetail detailModel = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        String traceId = "";
        if (detailModel != null) {
            traceId = detailModel.traceId;
        }
        if (options != null) {
            options.getOption("apiPlatform");
        }

        // 尝试使用pnet发送
        Call call = chain.call();
        // Clears the pnet markers so the detail reports only what this pass does; they are set
        // again only if pnet produces a final result.
        if (detailModel != null) {
            detailModel.usedPnet = false;
            detailModel.pnetDetailModel = null;
        }
        // The pair holds the go-ahead flag and a reason; the reason ends up in the detail extras
        // as the can-not-use message.
        Pair<Boolean, String> shouldUsePnetPair = PnetApiManager.getInstance().shouldUsePnet(request.url());
        PnetResult pnetResult = null;
        String pnetR = "";
        boolean usePnet = false;


        if (Boolean.TRUE.equals(shouldUsePnetPair.first)) {
            // compareAndSet lets exactly one thread start the init; later requests skip it even
            // while the init is still running.
            if (initStarted.compareAndSet(false, true)) {
                QuickCallBizLogic.getInstance().tryAsynInitPnetOnlyOnce();
            }
            // Pnet is not ready, so this request falls back to okhttp; the adapter still gets a
            // listener carrying the host and what is known about its resolution.
            if (!(PnetListenerHolder.isEnabled())) {
                NetEventListener listener = new NetEventListener();
                String host = request.url() != null ? request.url().host() : "";
                listener.host = host;
                // H3 hosts give the listener the init flag, preferred host and full resolve info;
                // other hosts give only the pre-resolved IPs, and only when there are any.
                if (PnetApiManager.getInstance().isH3Host(host)) {
                    listener.pnetInitialized = true;
                    listener.preferredHost = getPreferredHost();
                    if (detailModel != null && detailModel.resolveInfo != null) {
                        listener.resolveInfo = detailModel.resolveInfo;
                    }
                } else if (detailModel != null && detailModel.resolveInfo != null && detailModel.resolveInfo.preResolvedIps != null) {
                    listener.preResolvedIps = detailModel.resolveInfo.preResolvedIps;
                }
                adapterListener.setEventListener(listener);
                pnetR = "pnet not init";
            } else {
                String host = request.url() != null ? request.url().host() : "";
                // When the adapter rejects the host, the second element of its pair becomes the
                // reason and the request falls back.
                Pair<Boolean, String> validateResult = adapterListener.validateUrl(host);
                if (Boolean.TRUE.equals(validateResult.first)) {
                    Request.Builder builder = request.newBuilder();
                    long antiTokenStartTS = SystemClock.elapsedRealtime();
                    // With no Options the anti-token is forced; otherwise the option string is
                    // parsed as a boolean.
                    boolean isForceAntiToken = options == null || SafeFormatUtils.safeParseBoolean(options.getOption("isForceAntiToken"));
                    // Anti-token and signature both write into the same builder; if wrapSignature
                    // throws, the error is logged, the request still goes out, and none of the
                    // four cost and flag fields are set on the detail.
                    QuickCallBizLogic.getInstance().wrapAntiToken(builder, request, isForceAntiToken);
                    long antiTokenCost = SystemClock.elapsedRealtime() - antiTokenStartTS;
                    try {
                        long startTs = SystemClock.elapsedRealtime();
                        QuickCallBizLogic.getInstance().wrapSignature(builder, request);
                        long signatureCost = SystemClock.elapsedRealtime() - startTs;
                        if (detailModel != null) {
                            detailModel.signatureCost = signatureCost;
                            detailModel.hasSignature = true;
                            detailModel.antiTokenCost = antiTokenCost;
                            detailModel.hasAntiToken = true;
                        }
                    } catch (Exception e) {
                        Logger2.w("DefaultPnetInterceptor", "add signature error:"+e.toString());
                    }
                    // The rebuilt request replaces the original, so a later okhttp fallback also
                    // carries the anti-token and signature headers.
                    request = builder.build();
                    long sendT1 = System.currentTimeMillis();
                    // Stock okhttp calls carry no bound Network, so null is passed, which keeps the
                    // QUIC branch possible.
                    pnetResult = sendWithPnet(request, detailModel, options, null);
                    long sendT2 = System.currentTimeMillis();
                    // Set once sendWithPnet returns normally, even when it returns null, so the
                    // detail reports can-use "1" in that case too.
                    usePnet = true;
                    pnetR = "";

                    // The measured span covers the whole blocking wait in the waiter, up to the
                    // request timeout plus 2000 ms, and is passed to the manager's timeout
                    // tracking.
                    long timeCost = sendT2 - sendT1;
                    PnetApiManager.getInstance().recordTimeout(timeCost);
                    Logger2.i("DefaultPnetInterceptor", "sendWithPnet cost:%d", timeCost);

                    // The pnet metrics have already been written into the detail by the waiter's
                    // callback; mergeMetricsIntoDetail folds their extras and values into the
                    // detail's own maps.
                    if (detailModel != null && detailModel.detailExtra!= null) {
                        SafeCollections.put(detailModel.detailExtra,"af_PN_can_use_pnet", "1");
                        SafeCollections.put(detailModel.detailExtra,"af_PN_can_not_use_pnet_msg", shouldUsePnetPair.second);
                        SafeCollections.put(detailModel.detailExtra,"af_PN_api_fail_limit", String.valueOf(PnetApiManager.getFailLimitCount()));
                        SafeCollections.put(detailModel.detailExtra,"af_PN_cost_too_long_count_limit", String.valueOf(PnetApiManager.getCostTooLongLimitCount()));
                        mergeMetricsIntoDetail(detailModel);
                    }
                } else {
                    pnetR = validateResult.second;
                }
            }
        } else {
            pnetR = shouldUsePnetPair.second;
        }

        // Every path that did not reach sendWithPnet records can-use "0" with the reason collected
        // above, plus the manager's current limit counts.
        if (!usePnet) {
            if (detailModel != null && detailModel.detailExtra != null) {
                SafeCollections.put(detailModel.detailExtra,"af_PN_can_use_pnet", "0");
                SafeCollections.put(detailModel.detailExtra,"af_PN_can_not_use_pnet_msg", pnetR);
                SafeCollections.put(detailModel.detailExtra,"af_PN_api_fail_limit", String.valueOf(PnetApiManager.getFailLimitCount()));
                SafeCollections.put(detailModel.detailExtra,"af_PN_cost_too_long_count_limit", String.valueOf(PnetApiManager.getCostTooLongLimitCount()));
            }
        }

        // 成功返回pnet请求的结果
        if (pnetResult != null && !pnetResult.needFallback) {
            if (detailModel != null) {
                detailModel.usedPnet = true;
            }
            IOException err = pnetResult.error;
            if (err != null) {
                throw err;
            }
            Response response = pnetResult.response;
            if (response != null) {
                try {
                    // The header value is split on "|" and its second field parsed as a long, so
                    // "a|42" gives yakTimeStamp 42; chiru-org is read only when this header is
                    // present, and any parse error is logged while the response is still returned.
                    if (response.header("yak-timeinfo") != null) {
                        // TextUtils.split takes a regular expression, so the pipe must be escaped.
                        String[] strArray = TextUtils.split(response.header("yak-timeinfo"), "\\|");
                        if (strArray != null && strArray.length >= 2) {
                            String value = strArray[1];
                            if (detailModel != null) {
                                detailModel.yakTimeStamp = Long.parseLong(value);
                            }
                        }
                        if (detailModel != null) {
                            detailModel.chiruOrg = response.header("chiru-org", "");
                        }
                    }
                } catch (Throwable e) {
                    Logger2.e("DefaultPnetInterceptor", "yak-timeinfo:%s", SafeCollections.getStackTraceString(e));
                }
            }
            return response;
        }

        // Reached when pnet was not allowed or not ready, when sendWithPnet returned null because
        // the client was missing or the send was refused, or when the result asks for fallback.
        if (detailModel != null) {
            detailModel.fallbackToOrigin = true;
        }
        Logger2.d("DefaultPnetInterceptor", "originPolicy:%d", originPolicy);
        if (options != null) {
            options.setOriginPolicy(originPolicy);
        }

        return chain.proceed(request);
    }


    /**
     * Returns null for a null or empty map, so callers must accept null; entries with a null key
     * are skipped.
     */
    private Map<String, List<String>> toListMap(HashMap<String, ArrayList<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        HashMap<String, List<String>> tmpMap = new HashMap<>();
        Set<Map.Entry<String, ArrayList<String>>> entrySet = headers.entrySet();
        for (Map.Entry<String, ArrayList<String>> entry: entrySet) {
            if (entry != null && entry.getKey() != null) {
                SafeCollections.put(tmpMap, entry.getKey(), entry.getValue());
            }
        }
        return tmpMap;
    }

    /**
     * Matching ignores case; any method outside the five listed, such as HEAD, is logged and sent
     * as GET.
     */
    private TMethodType toMethodType(String method) {
        TMethodType low = null;
        if (SafeCollections.equalsIgnoreCase("POST", method)) {
            low = TMethodType.POST;
        } else if (SafeCollections.equalsIgnoreCase("GET", method)) {
            low = TMethodType.GET;
        } else if (SafeCollections.equalsIgnoreCase("PUT", method)) {
            low = TMethodType.PUT;
        } else if (SafeCollections.equalsIgnoreCase("PATCH", method)) {
            low = TMethodType.PATCH;
        } else if (SafeCollections.equalsIgnoreCase("DELETE", method)) {
            low = TMethodType.DELETE;
        }
        if (low == null) {
            Logger2.e("DefaultPnetInterceptor", "not support method:%s  use Get!", method);
            low = TMethodType.GET;
        }
        return low;
    }

    /**
     * Loads cookies for the URL and sets one Cookie header, replacing any existing one; the
     * original request is returned when there is no jar or no cookie.
     */
    private static Request attachCookies(Request request, CookieJar cookieJar) {
        if (cookieJar == null) {
            return request;
        }
        List<Cookie> cookies = cookieJar.loadForRequest(request.url());
        if (cookies.isEmpty()) {
            return request;
        }
        String cookieHeaders = joinCookies(cookies);
        Request.Builder newBuilder = request.newBuilder();
        newBuilder.header("Cookie", cookieHeaders);
        return newBuilder.build();
    }

    /**
     * Parses Set-Cookie headers against the response's request URL and stores them in the jar;
     * returns early when any input is missing or nothing parses.
     */
    private static void saveCookies(Response response, CookieJar cookieJar) {
        if (cookieJar == null) {
            return;
        }
        HttpUrl url = response.request().url();
        if (url == null) {
            return;
        }
        Headers headers = response.headers();
        if (headers == null) {
            return;
        }
        List<Cookie> cookies = Cookie.parseAll(url, headers);
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        Logger2.d("DefaultPnetInterceptor", "url:%s, set cookie count:%d", url, cookies.size());
        cookieJar.saveFromResponse(url, cookies);
    }

    /**
     * Returns null until the native library is loaded, so callers fall back; after that,
     * double-checked locking on the volatile static builds one client shared by every instance.
     */
    public PnetClient getPnetClient() {
        if (!SoLoadState.isLoaded()) {
            Logger2.e("DefaultPnetInterceptor", "getPnetClient:pnet so not load");
            return null;
        }
        if (pnetClient == null) {
            synchronized (clientLock) {
                if (pnetClient == null) {
                    HashSet<TProtocolVersion> protocols = new HashSet<TProtocolVersion>();
                    protocols.add(TProtocolVersion.kProtocolHttp1_1);
                    protocols.add(TProtocolVersion.kProtocolHttp2_0);
                    protocols.add(TProtocolVersion.kProtocolHttp3);

                    StHttp2Config h2 = new StHttp2Config();
                    h2.enableProtoDebug = false;
                    // The HTTP/2 connection window is 10*1024*1024 = 10485760 bytes and each
                    // stream window is 2*1024*1024 = 2097152 bytes.
                    h2.connWindowSize = 10*1024*1024;
                    h2.streamWindowSize = 2*1024*1024;
                    StQuicConfig quic = new StQuicConfig();
                    StH3DowngradeConfig h3c = new StH3DowngradeConfig();
                    PnetClient.PnetClientBuilder pnetClientBuilder = new PnetClient.PnetClientBuilder();
                    pnetClientBuilder.setLogLevel(TLogLevel.INFO)
                            .setName("default")
                            .setProtocols(protocols)
                            .setCertificatePinningList((HashMap) null)
                            .setDnsResolver((DnsResolver) null)
                            .setHttp2Config(h2)
                            .setQuicConfig(quic)
                            .setH3DowngradeConfig(h3c);

                    pnetClient = pnetClientBuilder.build();
                }
            }
        }
        return pnetClient;
    }

    /**
     * Returns null when no client exists or the native send is refused, which makes intercept fall
     * back; otherwise it blocks until the waiter has a result.
     */
    private PnetResult sendWithPnet(Request request,
                                    RequestDetail detailModel,
                                    Options options,
                                    Network network) throws IOException {
        PnetClient client = getPnetClient();
        if (client == null) {
            markSendStart(detailModel);
            Logger2.e("DefaultPnetInterceptor", "sendWithPNet apiPnetClient is null");
            return null;
        }
        // Registration happens only after a client exists, so a run in which the library never
        // loads registers no handler.
        if (callbackRegistered.compareAndSet(false, true)) {
            DualNetworkEnhanceManager.NetworkHandler networkHandler = new DualNetworkEnhanceManager.NetworkHandler() {
                @Override
                public String getBizName() {
                    return "pnet-api";
                }
            };

            DualNetworkEnhanceManager.registerNetworkHandler(networkHandler);
        }
        PnetResponseWaiter waiter = null;

        // 获取content-type和body
        RequestBody requestBody = request.body();
        byte[] bodyBuffer;
        long bodyBufferSize;
        long bodySize = 0;
        String contentType = "";
        HashMap<String, String> pnetRespHeader = new HashMap();
        // The whole body is buffered in memory and its size cast to int; a body without a media
        // type is sent as JSON UTF-8, while a missing body leaves the content type empty and the
        // array at length zero.
        if (requestBody != null) {
            Buffer bf = new Buffer();
            requestBody.writeTo(bf);
            bodySize = bf.size();
            bodyBufferSize = bodySize;
            bodyBuffer = new byte[(int) bodyBufferSize];
            if (bodyBufferSize > 0) {
                bf.readFully(bodyBuffer);
            }
            MediaType mediaType = requestBody.contentType();
            if (mediaType != null) {
                contentType = mediaType.toString();
            } else {
                contentType = "application/json;charset=utf-8";
                Logger2.w("DefaultPnetInterceptor", "use default json contentType");
            }
        } else {
            bodyBuffer = new byte[0];
            bodyBufferSize = 0;
        }

        // 附加上当前Cookies到Header中
        long cookieAttachStartTime = SystemClock.elapsedRealtime();
        // Cookies are attached before the headers are extracted so that the Cookie header reaches
        // the native request; the time taken is stored on the detail.
        Request tmpReq = attachCookies(request, cookieJar);
        if (detailModel != null) {
            detailModel.cookieAttachCost = SystemClock.elapsedRealtime() - cookieAttachStartTime;
        }
        // Each header name maps to its own copied list of values, built from okhttp's multimap
        // view.
        HashMap<String, ArrayList<String>> lowerCaseHeaders = extractHeaders(tmpReq);

        HashMap<String, Object> extraParams = new HashMap<>();
        if (detailModel != null) {
            // The detail model travels inside the request's extra data under the
            // RequestDetailModel key.
            SafeCollections.put(extraParams,StRequest.ExtraDataEnum.RequestDetailModel.value(), detailModel);
        }
        HashMap<String, ArrayList<String>> preResolveIPs = new HashMap<>();
        String hostHeader = "";
        boolean useBackup = false;
        // 走pnet h3
        String preferredHost = getPreferredHost();
        boolean isQuicRequest = false;
        String host = tmpReq.url() != null ? tmpReq.url().host() : "";

        // QUIC needs all three: a non-empty preferred host, a host on the H3 list, and no
        // explicitly bound network.
        if (!TextUtils.isEmpty(preferredHost) && PnetApiManager.getInstance().isH3Host(host) && network == null) {
            isQuicRequest = true;
        }
        // For QUIC the preferred host becomes the channel host; multi-active hosts with resolve
        // info are resolved again, and a non-empty redirect then replaces the channel host and
        // supplies its IPs as pre-resolved.
        if (isQuicRequest) {
            hostHeader = preferredHost;
            // 多活域名h3，实时解析
            boolean isMulActiveHost = false;
            AbstractMultiActiveAdapter  multiActiveAdapterTemp = multiActiveAdapter;
            if (multiActiveAdapterTemp != null) {
                isMulActiveHost = multiActiveAdapterTemp.isMultiActiveHost(UrlUtils2.getHostFromUrl(tmpReq.url().toString()));
            }
            if (isMulActiveHost && detailModel != null && detailModel.resolveInfo != null) {

                String primaryDns = detailModel.resolveInfo.primaryDns != null ? detailModel.resolveInfo.primaryDns : "";
                String secondaryDns = detailModel.resolveInfo.secondaryDns != null ? detailModel.resolveInfo.secondaryDns : "";
                String cname = detailModel.resolveInfo.cname != null ? detailModel.resolveInfo.cname : "";
                List<String> ipList = detailModel.resolveInfo.ipList != null ? detailModel.resolveInfo.ipList : new ArrayList<>();
                // A local stack value of 2, or 3 with IPv6-first enabled for the host, counts as
                // IPv6 and changes the arguments passed to the resolver.
                int localIpStack = OptNetUtils.isFeatureGEnabled() ? Titan.checkLocalIpStackCache() : Titan.checkLocalIpStack();
                boolean ipv6FirstEnabled = IpControlLogic.getInstance().isIpv6FirstEnabled(hostHeader);
                boolean isIpv6 = (localIpStack == 2 || (localIpStack == 3 && ipv6FirstEnabled));
                StHostByNameFromNovaResult stHostByNameFromNovaResult = NovaWrapper.getHostByNameFromNova(
                        false,
                        hostHeader,
                        primaryDns,
                        secondaryDns,
                        cname,
                        ipList,
                        isIpv6 ? 3 : 1,
                        isIpv6,
                        true,
                        1,
                        0,
                        false,
                        0,
                        0,
                        true
                        , true,
                        false,
                        0,
                        4
                );
                if(stHostByNameFromNovaResult != null && stHostByNameFromNovaResult.redirect != null && !stHostByNameFromNovaResult.redirect.isEmpty()){
                    hostHeader = stHostByNameFromNovaResult.redirect;
                    // detailModel is non-null here because the enclosing condition checked it.
                    Logger2.d("DefaultPnetInterceptor", "pnet http3 use redirect host:%s, traceId:%s", stHostByNameFromNovaResult.redirect, detailModel.traceId);
                    if(stHostByNameFromNovaResult.ips != null && !stHostByNameFromNovaResult.ips.isEmpty()){
                        Logger2.d("DefaultPnetInterceptor", "pnet http3 use preResolvedIPs:%s", stHostByNameFromNovaResult.ips.toString());
                        SafeCollections.put(preResolveIPs, stHostByNameFromNovaResult.redirect, new ArrayList<>(stHostByNameFromNovaResult.ips));
                    }
                }
            }
        } else {
            // Without QUIC, origin IPs from the Options win and are tagged as hardcoded;
            // pre-resolved IPs from the detail are used only when there are none.
            hostHeader = preferredHost;
            List<String> originIps = null;
            if (options != null && tmpReq.url() != null) {
                originIps = options.getOriginResolveIps(tmpReq.url().host());
            }
            if (originIps != null && SafeCollections.size(originIps) > 0) {
                useBackup = true;
                SafeCollections.put(preResolveIPs, tmpReq.url().host(), new ArrayList<>(originIps));
                Logger2.i("DefaultPnetInterceptor", "pnet use originResolveIps:%s ,traceId:%s", originIps, detailModel != null ? detailModel.traceId : "");
            }
            if (useBackup == false && detailModel != null && detailModel.resolveInfo != null && detailModel.resolveInfo.preResolvedIps != null &&!detailModel.resolveInfo.preResolvedIps.isEmpty()) {
                Logger2.d("DefaultPnetInterceptor", "pnet use preResolvedIPs:%s, traceId:%s", detailModel.resolveInfo.preResolvedIps.toString(), detailModel.traceId);
                SafeCollections.put(preResolveIPs, host, new ArrayList<>(detailModel.resolveInfo.preResolvedIps));
            }
        }
        // An absent URL yields an empty target string, though the request build below still
        // dereferences the URL for its scheme.
        String targetUrl = tmpReq.url() != null ? tmpReq.url().toString() : "";
        // 发送请求
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "scene", "pnet");
        // The guard sees the headers (null when there are none) and the target URL before anything
        // is sent, tagged with the pnet scene.
        RequestGuardHolder.getGuard().monitorBeforeSendRequest(toListMap(lowerCaseHeaders), targetUrl, params);

        // Certificate pinning is switched on exactly for https URLs.
        StRequest.Builder requestBuilder = new StRequest.Builder().body(bodyBuffer, contentType).method(toMethodType(tmpReq.method())).headers(lowerCaseHeaders).extraData(extraParams).url(targetUrl).certificatePinning(tmpReq.url().isHttps());

        // The source tag follows useBackup, so origin IPs report as hardcoded and detail IPs
        // report as resolver-provided.
        if (!preResolveIPs.isEmpty()) {
            requestBuilder.preResolvedIPs(preResolveIPs);
            requestBuilder.preResolvedIPsSource(useBackup ? TDnsType.kDnsType_hardcode : TDnsType.kDnsType_gslb);
        }
        // QUIC requests disable 0-RTT for whatever the adapter treats as non-GET, and their backup
        // IPs are keyed by the channel host rather than the URL host.
        if (isQuicRequest) {
            requestBuilder.extChannelHost(hostHeader);
            requestBuilder.http3(true);
            requestBuilder.extQuicDisable0Rtt(adapterListener.isNonGetRequest(tmpReq));


            HashMap<String, ArrayList<String>> backupIPs = new HashMap<>();
            SafeCollections.put(backupIPs, hostHeader, adapterListener.getAllowedHosts(hostHeader));
            requestBuilder.backupIPs(backupIPs);

        } else {
            // Non-QUIC backup IPs are keyed by the URL host; a bound network's handle is read only
            // on API 23 and above and passed on only when non-zero.
            HashMap<String, ArrayList<String>> backupIPs = new HashMap<>();
            SafeCollections.put(backupIPs, host, adapterListener.getAllowedHosts(host));

            requestBuilder.backupIPs(backupIPs);
            if (network != null) {
                long netId = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        netId = network.getNetworkHandle();
                    } catch (Throwable e) {
                        Logger2.i("DefaultPnetInterceptor", "getNetworkHandle:e:" + SafeCollections.getStackTraceString(e));
                    }
                }
                if (netId != 0) {
                    requestBuilder.extNetworkHandle(netId);
                    Logger2.i("DefaultPnetInterceptor", "pnet use netId:" + netId);
                }
            }
        }

        // A non-positive or missing config timeout gives 30000 ms; first-byte and read-interval
        // timeouts are set only when positive, so a config with timeoutMs 0 still waits 30000 ms.
        int requestTimeout = 30000;
        BaseNetAdapter.RequestConfig config = adapterListener.createConfig();

        if (config != null) {
            requestTimeout = config.timeoutMs > 0 ? config.timeoutMs : 30000;

            if (config.firstByteTimeoutMs > 0) {
                requestBuilder.readTimeToFirstByteTimeout(config.firstByteTimeoutMs);
            }
            if (config.backupTimeoutMs > 0) {
                requestBuilder.readIntervalTimeout(config.backupTimeoutMs);
            }
        }
        requestBuilder.timeout(requestTimeout);

        StRequest pnetRequest = requestBuilder.build();

        // The waiter exists before send because the callback it implements may fire as soon as the
        // task starts; send and receive start are both stamped just before sending.
        waiter = new PnetResponseWaiter(tmpReq, requestTimeout, pnetRespHeader, detailModel, cookieJar);
        markSendStart(detailModel);
        markRecvStart(detailModel);

        int taskId = client.send(pnetRequest, waiter);
        // A negative task id means the native side refused the task; returning null sends the
        // request down the okhttp chain and the waiter is simply dropped.
        if (taskId <= -1) {
            Logger2.e("DefaultPnetInterceptor", "send error! return");
            return null;
        }

        Logger2.i("DefaultPnetInterceptor", "sendWithPnet path:%s bodyBufferSize:%d", tmpReq.url(), bodyBufferSize);

        // Blocks the calling thread until a callback counts the latch down or the wait times out.
        return waiter.awaitResponse();
    }

    /**
     * Skips empty names and empty values; a null map gives an empty Headers.
     */
    private static Headers buildHeaders(HashMap<String, ArrayList<String>> headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                ArrayList<String> values = SafeCollections.get(headers, key);
                if (values != null) {
                    Iterator iterator = SafeCollections.iterator(values);
                    while (iterator.hasNext()) {
                        String value = (String) iterator.next();
                        if (!TextUtils.isEmpty(value)) {
                            builder.add(key, value);
                        }
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns an empty map for a null request; each value list is copied into a new ArrayList that
     * the native request can own.
     */
    private static HashMap<String, ArrayList<String>> extractHeaders(Request request) {
        if (request == null || request.headers() == null) {
            return new HashMap<>();
        }

        HashMap<String, ArrayList<String>> lowerCaseMap = new HashMap<>();
        Headers headers = request.headers();
        if (headers != null) {
            Map<String, List<String>> srcMap = headers.toMultimap();
            if (srcMap != null) {
                Set<String> keys = srcMap.keySet();
                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    if(SafeCollections.get(srcMap,key)!=null) {
                        SafeCollections.put(lowerCaseMap, key, new ArrayList<>((Collection<String>) SafeCollections.get(srcMap, key)));
                    }
                }
            }
        }
        return lowerCaseMap;
    }

    /**
     * Joins cookies as name=value pairs separated by "; ", so a=1 and b=2 become "a=1; b=2".
     */
    private static String joinCookies(List<Cookie> cookies) {
        StringBuilder cookieBuilder = new StringBuilder();
        int cookieSize = SafeCollections.size(cookies);
        for (int i = 0; i < cookieSize; i++) {
            if (i > 0) {
                cookieBuilder.append("; ");
            }
            Cookie cookie = SafeCollections.get(cookies, i);
            cookieBuilder.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieBuilder.toString();
    }


    /**
     * Guards creation of the shared client in getPnetClient.
     */
    private static final Object clientLock = new Object();
    /**
     * Volatile so the unlocked first check in getPnetClient sees a fully built client.
     */
    private static volatile PnetClient pnetClient = null;

    /**
     * These timing helpers use the monotonic elapsedRealtime clock and do nothing when the detail
     * is null.
     */
    private static void markRecvStart(RequestDetail detailModel) {
        if (detailModel != null) {
            detailModel.recvStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Overwritten by each later stage, so the detail keeps the last code set: HTTP status, native
     * error code or a timeout code.
     */
    private static void setErrorCode(RequestDetail detailModel, int code) {
        if (detailModel != null) {
            detailModel.errorCode = code;
        }
    }

    private static void markRecvEnd(RequestDetail detailModel) {
        if (detailModel != null) {
            detailModel.recvEndTime = SystemClock.elapsedRealtime();
        }
    }

    private static void markSendStart(RequestDetail detailModel) {
        if (detailModel != null) {
            detailModel.sendStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Copies the total cost and the converted metrics onto the detail; pnetUrl comes from the last
     * transfer, or is empty when there is none.
     */
    private static void applyTaskMetrics(RequestDetail detailModel,
                                         StTaskMetricsData metricsData) {
        PnetDetailModel pnetDetailModel = convertMetrics(metricsData);
        if (detailModel != null && metricsData != null) {
            detailModel.pnetTotalCost = metricsData.totalCost;
            if (pnetDetailModel != null) {
                PnetDetailModelItem lastModel = pnetDetailModel.getLastPnetDetailModel();
                detailModel.pnetUrl = lastModel != null ? lastModel.url : "";
                detailModel.pnetDetailModel = pnetDetailModel;
            }
        }
    }

    /**
     * Copies the task's extra and values maps and one item per non-null transfer; a failed
     * transfer (err < 0) other than the last adds to position, and ready becomes true when such a
     * transfer had sent.
     */
    public static PnetDetailModel convertMetrics(StTaskMetricsData metricsData) {
        if (metricsData == null) {
            return null;
        }

        PnetDetailModel pnetDetailModel = new PnetDetailModel();
        if (metricsData.extra != null) {
            pnetDetailModel.extra.putAll(metricsData.extra);
        }
        if (metricsData.values != null) {
            pnetDetailModel.values.putAll(metricsData.values);
        }
        if (metricsData.transfers != null && SafeCollections.size(metricsData.transfers) > 0) {
            boolean sendOk = false;
            // Example: errors -1, -1, 0 with only the first having sent give position 2 and ready
            // true; the last transfer is never counted even when it failed.
            int position = 0;
            int bodySize = SafeCollections.size(metricsData.transfers);
            int index = 0;

            Iterator iterator = SafeCollections.iterator(metricsData.transfers);
            while (iterator.hasNext()) {
                StTransMetricsData data = (StTransMetricsData) iterator.next();
                if (data != null) {
                    PnetDetailModelItem transfer = new PnetDetailModelItem();
                    transfer.method = data.method;
                    transfer.url = data.url;
                    transfer.cname = data.cname;
                    transfer.ip = data.ip;
                    transfer.port = data.port;
                    transfer.dnsType = data.dnsType;
                    transfer.err = data.err;
                    transfer.startForeground = data.startForeground;
                    transfer.endForeground = data.endForeground;
                    transfer.startNettype = data.startNettype;
                    transfer.endNettype = data.endNettype;
                    transfer.isChunked = data.isChunked;
                    transfer.httpVersion = data.httpVersion;
                    transfer.isReuseConn = data.isReuseConn;
                    transfer.isReuseTls = data.isReuseTls;
                    transfer.isUseProxy = data.isUseProxy;
                    transfer.proxyType = data.proxyType;
                    transfer.proxyHost = data.proxyHost;
                    transfer.proxyPort = data.proxyPort;
                    transfer.dnsCost = data.dnsCost;
                    transfer.tcpCost = data.tcpCost;
                    transfer.tlsCost = data.tlsCost;
                    transfer.connCost = data.connCost;
                    transfer.packCost = data.packCost;
                    transfer.sendCost = data.sendCost;
                    transfer.sendBodyCost = data.sendBodyCost;
                    transfer.sendHeaderCost = data.sendHeaderCost;
                    transfer.sendSize = data.sendSize;
                    transfer.sendBodySize = data.sendBodySize;
                    transfer.sendHeaderSize = data.sendHeaderSize;
                    transfer.transferCost = data.transferCost;
                    transfer.recvCost = data.recvCost;
                    transfer.recvBodyCost = data.recvBodyCost;
                    transfer.recvHeaderCost = data.recvHeaderCost;
                    transfer.recvSize = data.recvSize;
                    transfer.recvHeaderSize = data.recvHeaderSize;
                    transfer.recvBodySize = data.recvBodySize;
                    transfer.unpackCost = data.unpackCost;
                    transfer.connTotal = data.connTotal;
                    transfer.client2conn = data.client2conn;
                    transfer.conn2client = data.conn2client;
                    transfer.localIp = data.localIp;
                    // The native bound-network flag is reported under the dual-network field name.
                    transfer.realUseDualNetworkEnhance = data.boundNetworkSuccess;
                    if (data.extra != null) {
                        transfer.extra.putAll(data.extra);
                    }
                    if (data.values != null) {
                        transfer.values.putAll(data.values);
                    }
                    if (data.err < 0) {
                        if (data.hasSend && index != bodySize - 1) {
                            sendOk = true;
                        }
                        if (index != bodySize - 1) {
                            position++;
                        }
                    }
                    pnetDetailModel.transfers.add(transfer);
                }
                // Null transfers are skipped but still advance the index, so the last-transfer
                // check compares positions rather than counting items.
                index++;
            }
            pnetDetailModel.position = position;
            pnetDetailModel.ready = sendOk;
        }
        return pnetDetailModel;
    }

    /**
     * Pnet-level entries are copied first and the last transfer's entries afterwards, so on a
     * shared key the last transfer's value wins.
     */
    private static void mergeMetricsIntoDetail(RequestDetail detailModel) {
        if (detailModel != null && detailModel.pnetDetailModel != null) {
            if (detailModel.detailExtra != null && detailModel.pnetDetailModel.extra != null) {
                detailModel.detailExtra.putAll(detailModel.pnetDetailModel.extra);
                PnetDetailModelItem lastModel = detailModel.pnetDetailModel.getLastPnetDetailModel();
                if (lastModel != null && lastModel.extra != null) {
                    detailModel.detailExtra.putAll(lastModel.extra);
                }
            }
            if (detailModel.detailValues != null && detailModel.pnetDetailModel.values != null) {
                detailModel.detailValues.putAll(detailModel.pnetDetailModel.values);
                PnetDetailModelItem lastModel = detailModel.pnetDetailModel.getLastPnetDetailModel();
                if (lastModel != null && lastModel.values != null) {
                    detailModel.detailValues.putAll(lastModel.values);
                }

            }
        }
    }

    /**
     * Bridges the native callback to the blocking caller: a callback fills result and counts the
     * one-shot latch down, and the finished flag makes sure receive end and metrics are recorded
     * only once across both callbacks and the timeout.
     */
    static final class PnetResponseWaiter implements TaskResponseCallback {
        static final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");
        final CountDownLatch latch = new CountDownLatch(1);
        final int timeoutMs;
        final Request request;
        final CookieJar cookieJar;
        final RequestDetail detailModel;
        /**
         * Written by the callback thread and read by the waiting thread after the latch opens; the
         * countDown before await returns gives the reader the written fields.
         */
        PnetResult result = new PnetResult();
        AtomicBoolean finished = new AtomicBoolean(false);
        final long startTime = System.currentTimeMillis();
        HashMap<String, String> headers;

        public PnetResponseWaiter(Request request,
                                  int timeoutMs,
                                  HashMap<String, String> headers,
                                  RequestDetail detailModel,
                                  CookieJar cookieJar) {
            this.request = request;
            this.timeoutMs = timeoutMs;
            this.headers = headers;
            this.detailModel = detailModel;
            this.cookieJar = cookieJar;
        }

        @Override
        public void onResponse(long taskId, TaskResponse resp, StTaskMetricsData metricsData) {
            Logger2.i("DefaultPnetInterceptor", "taskId:%d ", taskId);

            if (finished.compareAndSet(false, true)) {
                markRecvEnd(detailModel);
                applyTaskMetrics(detailModel, metricsData);
            }
            if (resp != null) {
                MediaType mediaType = jsonMediaType;
                ResponseBody body = null;
                int code = 0;
                Response.Builder replyBuilder = new Response.Builder();
                Headers heder = buildHeaders(resp.getHeaders());
                if (heder != null) {
                    replyBuilder.headers(heder);
                    // A missing Content-Type, or one that fails to parse, leaves the body typed as
                    // JSON UTF-8.
                    String cType = heder.get("Content-Type");

                    if (!TextUtils.isEmpty(cType)) {
                        try {
                            mediaType = MediaType.parse(cType);
                        } catch (Throwable e) {
                            Logger2.e("DefaultPnetInterceptor", "MediaType.parse:error:%s", SafeCollections.getStackTraceString(e));
                            mediaType = jsonMediaType;
                        }
                    }
                }
                result.errorCode = resp.getStatusCode();
                result.needFallback = false;
                setErrorCode(detailModel, resp.getStatusCode());
                // Length -1 marks the content length as unknown, and the body streams from the
                // native source rather than being buffered here.
                body = ResponseBody.create(mediaType, -1L, resp.getSource());
                code = resp.getStatusCode();
                result.response = replyBuilder
                        .body(body)
                        .code(code)
                        .receivedResponseAtMillis(System.currentTimeMillis())
                        .request(request)
                        .protocol(PNET_PROTOCOL).build();

                // Cookies are saved here on the callback thread, before the waiting thread gets
                // the response.
                long saveCookieStartTime = SystemClock.elapsedRealtime();
                saveCookies(result.response, cookieJar);
                if (detailModel != null) {
                    detailModel.cookieSaveCost = SystemClock.elapsedRealtime() - saveCookieStartTime;
                }
                if (resp.getStatusCode() < 200 || resp.getStatusCode() >= 300) {
                    PnetApiManager.getInstance().recordFailure(request.url());
                }
                Logger2.i("DefaultPnetInterceptor", "pnet task end:taskId:%d code:%s,url:%s", taskId, resp.getStatusCode(), request.url());
            } else {
                PnetApiManager.getInstance().recordFailure(request.url());
                result.needFallback = true;
                result.errorCode = -41802;
                setErrorCode(detailModel, -41802);
                Logger2.e("DefaultPnetInterceptor", "pne task end:taskId:%d empty resp,url:%s", taskId, request.url());
            }
            latch.countDown();

        }

        @Override
        public void onError(long taskId, StError st, StTaskMetricsData metricsData) {
            Logger2.i("DefaultPnetInterceptor", "taskId:%d stError:%s", taskId, st);
            if (finished.compareAndSet(false, true)) {
                markRecvEnd(detailModel);
                applyTaskMetrics(detailModel, metricsData);
            }
            if (st != null) {
                result.error = new NetworkException(st.msg, st.code);
                setErrorCode(detailModel, st.code);
            } else {
                result.error = new NetworkException("PNetWaitableAdapter:onfail:error is null", -41803);
                setErrorCode(detailModel, -41803);
            }

            // sendOk comes from the last transfer's hasSend and stays true when there are no
            // metrics or no last transfer.
            boolean sendOk = true;
            if (metricsData != null && metricsData.transfers != null) {
                int count = SafeCollections.size(metricsData.transfers);
                StTransMetricsData transfer = SafeCollections.get(metricsData.transfers, count - 1);
                if (transfer != null) {
                    sendOk = transfer.hasSend;
                }
            }

            // Fallback is chosen only when feature C is off, the flow-control flag is on, and the
            // last transfer did not send; every other case keeps the error final.
            if (OptNetUtils.isFeatureCEnabled()) {
                result.needFallback = false;
            } else if (AbTestManager.getAbTest().isFlowControl("ab_enable_use_pnet_hasSend_60700", false)) {
                if (metricsData != null && metricsData.transfers != null) {
                    int count = SafeCollections.size(metricsData.transfers);
                    StTransMetricsData transfer = SafeCollections.get(metricsData.transfers, count - 1);
                    if (transfer != null) {
                        Logger2.i("DefaultPnetInterceptor", "taskId:%d sendOk =%s", taskId, transfer.hasSend);
                        result.needFallback = !sendOk;
                    }
                }
            } else {
                result.needFallback = false;
            }

            // Only attempts that got their request out, or have no metrics, count as failures for
            // the manager.
            if (sendOk) {
                PnetApiManager.getInstance().recordFailure(request.url());
            }
            latch.countDown();
        }

        /**
         * Waits the request timeout plus 2000 ms, so 30000 gives 32000; on timeout the result
         * becomes a final error with code -41801 and timedOut set, and an interrupt becomes an
         * IOException.
         */
        public PnetResult awaitResponse() throws IOException {
            try {
                if (!latch.await(timeoutMs + 2000, TimeUnit.MILLISECONDS)) {
                    // If a callback already finished, the receive end time it recorded is kept.
                    if (finished.compareAndSet(false, true)) {
                        markRecvEnd(detailModel);
                    }
                    Logger2.e("DefaultPnetInterceptor", "WaitableAdapter await timeout, url:%s", request.url());
                    result.errorCode = -41801;
                    setErrorCode(detailModel, -41801);
                    result.needFallback = false;
                    result.timedOut = true;
                    result.error = new PnetException(-41801, "pnet await timeout");
                    PnetApiManager.getInstance().recordFailure(request.url());
                }
            } catch (InterruptedException ex) {
                throw new IOException("interrupted in PnetApiRespo", ex);
            }
            return result;
        }
    }


    /**
     * Shared result slot: needFallback is false by default, and intercept throws error when it is
     * set, otherwise it returns response.
     */
    private static final class PnetResult {
        long errorCode = -1;
        boolean timedOut = false;
        HashMap<String, String> headers = new HashMap<>();
        IOException error;
        boolean needFallback;
        Response response;
    }
}
