/*
 * Turns a raw OkHttp response into the QuickCall Response that callers receive, and detects
 * business errors carried in the body. processResponse first peeks a copy of text bodies and runs
 * tryParse2realHttpError on it, and lets subclasses add fields through fillExtraInfo for
 * successful non-SDK responses. It then times parseResponse, which consumes the real body into the
 * requested target type, and stores that cost on the RequestDetail. If a business error was found,
 * its "status#error_code" key selects a SpecialCodeHandler that can stop the normal return by
 * throwing NeedReturnException. The remaining overrides forward DNS lookups, request-end timing
 * and AB flags to shared singletons.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.NeedReturnException;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.internal.IquickCallBizDelegate;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DomainInfo;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.http.model.ResponseMetaInfo;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimeCostMonitor;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandlerManager;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractQuickCallBizDelegate implements IquickCallBizDelegate {

    private static final String TAG = "AbstractQuickCallBizDelegate";

    /**
     * Fallback Gson used when OptNetUtils.useSharedGson() is false, both for body conversion and
     * for error parsing.
     */
    private static Gson gson = new Gson();

    /**
     * Error codes that tryParse2realHttpError drops: a parsed body whose error_code is in this
     * list yields no HttpError.
     */
    private static final List<Integer> BIZ_ERROR_CODE_SUCC_FROM_SVR = new ArrayList<Integer>() {{
        add(1000000);
    }};

    /**
     * Chooses between the loose and the strict error prefilter in tryParse2realHttpError when lazy
     * AB flags are in use.
     */
    private static final LazyAbFlag useCompatLogicParseErrorCode = new LazyAbFlag("ab_use_compat_logci_parse_errorcode_70400",false,true);

    /**
     * Consumes the body of rawResponse once and converts it to targetType. A non-successful status
     * leaves the converted body null and keeps the text in strBody instead. Any failure while
     * reading or converting, such as malformed JSON, is rethrown as IOException with the original
     * as cause.
     */
    private Response parseResponse(okhttp3.Response rawResponse, Type targetType, HttpError httpError, Map<String, Object> extraMap, RequestDetail requestDetail) throws IOException {
        if (targetType == Response.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        okhttp3.Response adjustRawResponse = rawResponse;
        ResponseBody streamBody = null;
        String strBody = null;
        Object bodyT = null;
        try {
            ResponseBody originBody = rawResponse.body();
            streamBody = originBody;
            // The stream is read here, so for other target types the returned Response carries a
            // NoContentResponseBody with the same content type and length in place of the consumed
            // body. ResponseBody and okhttp3.Response targets keep the original so the caller can
            // still read it.
            if (targetType != ResponseBody.class && targetType != okhttp3.Response.class) {
                adjustRawResponse = rawResponse.newBuilder().body(new QuickCall.NoContentResponseBody(streamBody.contentType(), streamBody.contentLength())).build();
            }
            if (!rawResponse.isSuccessful()) {
                strBody = streamBody.string();
            } else {
                if (targetType == ResponseBody.class) {
                    // 调用方自行读取流式body
                    bodyT = streamBody;
                } else if (targetType == okhttp3.Response.class) {
                    bodyT = rawResponse;
                } else if (targetType != null && "byte[]".equals(targetType.toString())) {
                    bodyT = streamBody.bytes();
                } else if (rawResponse.code() == 204 ||rawResponse.code() == 205 || targetType == Void.class) {
                    streamBody.close();
                } else {
                    String body = streamBody.string();
                    if (targetType == String.class) {
                        bodyT = body;
                    } else if (targetType == JSONObject.class) {
                        JSONObject jsonObject = new JSONObject(body);
                        bodyT = jsonObject;
                    }
                    else if (targetType == JSONArray.class) {
                        JSONArray jsonArray = new JSONArray(body);
                        bodyT = jsonArray;
                    }
                    else {
                        // Every other target type goes through Gson; for example, a model class is
                        // filled from the JSON text.
                        Gson gsonInvo = OptNetUtils.useSharedGson()?JSONFormatUtils.getGson():gson;
                        bodyT = gsonInvo.fromJson(body, targetType);
                    }
                }
            }
        } catch (Throwable e) {
            throw new IOException(e);
        }

        // The header metadata keeps one value per header name; see createResponseHeaderData.
        ResponseMetaInfo metaInfo = new ResponseMetaInfo(createResponseHeaderData(rawResponse != null ? rawResponse.headers() : null), extraMap,httpError,requestDetail);
        return new Response(adjustRawResponse, bodyT, strBody, httpError, extraMap, metaInfo);
    }

    @Override
    public final Response processResponse(okhttp3.Response rawResponse, Type targetType, QuickCall call) throws NeedReturnException,
            IOException {
        // Returns null rather than throwing when the call, the target type or the raw response is
        // missing.
        if (call == null || targetType == null || rawResponse == null) {
            Logger2.info(TAG, "assembleResponse has null params");
            return null;
        }
        final boolean isForSdk = call.isForSdk();
        final int statusCode = rawResponse.code();
        Headers headers = rawResponse.headers();
        Request request = rawResponse.request();
        boolean syncRequest = call.isSyncRequest();
        final RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromRequest(request);
        HttpError httpError = null;
        String cache = "";
        final String url = request != null && request.url() != null ? request.url().toString() : "";

        String contentType = rawResponse.header("Content-Type");
        if (contentType == null) {
            contentType = "";
        }

        // Binary content types (octet-stream, video, image) and SDK calls skip the body peek, so
        // no business error is parsed for them and httpError stays null.
        boolean needContent = !(contentType.contains("application/octet-stream") || contentType.contains("video/") || contentType.contains("image/"));
        needContent = needContent && !isForSdk ;
        if (needContent) {
            try {
                // peekBody copies the body without consuming it, which lets parseResponse read the
                // same body later. If peeking fails, cache stays empty and no error is parsed.
                cache = rawResponse.peekBody(Long.MAX_VALUE).string();
            } catch (Throwable t) {
                Logger2.info(TAG, "peekBody:%s", SafeCollections.getMessage(t));
            }
            httpError = tryParse2realHttpError(cache);
        }
        Map<String, Object> extraMap = new HashMap();
        if (!isForSdk) {
            if (rawResponse.isSuccessful()) {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        // Subclass hook; an exception from it is logged and does not fail the
                        // response.
                        fillExtraInfo(extraMap, url, statusCode);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "castCallback e:%s", Log.getStackTraceString(e));
                }
            }
        }
        long s1 = SystemClock.elapsedRealtime();
        Response response = parseResponse(rawResponse, targetType, httpError, extraMap, requestDetail);
        // The parse time in milliseconds is recorded on the request detail for later timing
        // reports.
        long parseCost = SystemClock.elapsedRealtime() - s1;
        if (requestDetail != null) {
            requestDetail.parseResponseCost = parseCost;
        }
        String errorKey = "";
        if (httpError != null && httpError.getError_code() != 0) {
            // For example, status 200 with error_code 40001 gives the key "200#40001". With no
            // business error the key stays empty and no handler is looked up.
            errorKey = statusCode + "#" + httpError.getError_code();
        }
        if (!isForSdk && (!TextUtils.isEmpty(cache) && !TextUtils.isEmpty(errorKey))) {
            SpecialCodeHandler handler = SpecialCodeHandlerManager.getHandler(errorKey);
            if (handler != null) {
                boolean isMainThread = call.callbackOnMain();
                final SpecialCodeContext context = new SpecialCodeContext() {};
                // The response is already parsed at this point; a handler returning true makes the
                // call end with NeedReturnException instead of delivering the response.
                if (handler.handle(rawResponse, call,cache,context)) {
                    throw new NeedReturnException("hitAutoRetryVerifyLogic in assembleResponse");
                }
            }
        }

        return response;
    }

    /**
     * Answers host lookups from DnsCache only: returns the cached IP list, or null when the host
     * has no entry or its list is empty.
     */
    @Override
    public final List<String> lookupIpForHost(String host) throws UnknownHostException {
        List<String> ipList = null;
        DomainInfo domainInfo = DnsCache.getInstance().getDomainInfo(host);
        if (domainInfo != null && domainInfo.ip != null && !domainInfo.ip.isEmpty()) {
            ipList = domainInfo.ip;
        }
        return ipList;
    }

    /**
     * Flattens headers to the first value of each name, skipping empty names and null values; for
     * example, two Set-Cookie headers keep only the first. Returns null for null headers and an
     * empty map when there are no headers.
     */
    private static Map<String, String> createResponseHeaderData(Headers headers) {
        if (headers == null) {
            return null;
        } else {
            Map<String, String> responseHeaderMap = new HashMap();
            Map<String, List<String>> map = headers.toMultimap();
            if (map != null && !map.isEmpty()) {
                Iterator<String> keyIterator = map.keySet().iterator();

                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if (!TextUtils.isEmpty(key)) {
                        List<String> values = (List) SafeCollections.get(map, key);
                        if (values != null && SafeCollections.size(values) > 0) {
                            String val = SafeCollections.get(values, 0);
                            if (val != null) {
                                SafeCollections.put(responseHeaderMap, key, val);
                            }
                        }
                    }
                }
            }

            return responseHeaderMap;
        }
    }

    /**
     * Hands the finished request's timing detail to the shared RequestTimeCostMonitor under the
     * given key.
     */
    @Override
    public final void qcRequestEnd(String key, RequestDetail requestDetail) {
        RequestTimeCostMonitor.getInstance().onRequestEnd(key, requestDetail);
    }

    @Override
    public boolean getLiteAb(String key, boolean def) {
        return AbTestManager.getBoolean(key, def);
    }

    // 额外信息收集需要子类继承
    public void fillExtraInfo(Map<String, Object> extraMap, String url, int statusCode) {
    }

    /**
     * Returns an HttpError only when the body parses with a non-zero error_code that is not listed
     * in BIZ_ERROR_CODE_SUCC_FROM_SVR. Otherwise, including on a parse failure, it returns null.
     */
    private final HttpError tryParse2realHttpError(String cache) {
        long s = SystemClock.elapsedRealtime();

        boolean mayBeHasError = false;

        // A cheap text prefilter keeps Gson from running on every body. With the AB flag on, any
        // body mentioning "error_code" is parsed; with it off, the body must also mention
        // "error_msg" or "verify_auth_token". The flag is read through LazyAbFlag or directly from
        // AbTestManager, depending on OptNetUtils.useLazyAbFlag().
        boolean canUseABLogci = OptNetUtils.useLazyAbFlag()?useCompatLogicParseErrorCode.getFlag():AbTestManager.getBoolean("ab_use_compat_logci_parse_errorcode_70400",false);
        if(canUseABLogci) {
            mayBeHasError = !TextUtils.isEmpty(cache) && cache.contains("error_code");
        } else {
            mayBeHasError = !TextUtils.isEmpty(cache) && cache.contains("error_code") && (cache.contains("error_msg") || cache.contains("verify_auth_token"));
        }
        if (mayBeHasError) {
            try {
                Gson gsdon = OptNetUtils.useSharedGson()?JSONFormatUtils.getGson():gson;
                HttpError httpError = gsdon.fromJson(cache, HttpError.class);
                if (httpError != null && httpError.getError_code() != 0) {
                    if (!BIZ_ERROR_CODE_SUCC_FROM_SVR.contains(httpError.getError_code())) {
                        Logger2.info(TAG, "tryParse2realHttpError:httpError:%s", httpError.toString());
                        return httpError;
                    }
                    return null;
                }
                return null;
            } catch (Throwable e) {
                // 解析失败按无业务错误处理
            }
        }
        Logger2.debug(TAG, "tryParse2realHttpError:cost:%d", SystemClock.elapsedRealtime() - s);
        return null;
    }
}
