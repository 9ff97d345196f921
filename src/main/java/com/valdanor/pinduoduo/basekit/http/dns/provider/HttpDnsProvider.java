/*
 * Resolves a domain over HTTP by asking resolver URLs from DnsCache's config, sending the domain
 * DES-encrypted in the query and decrypting and parsing the hex reply into an HttpDnsPack. resolve
 * tries at most three URLs, calling sendRequest for each, and moves to the next URL only after an
 * IO failure, and only while the URL may be banned and enough time remains. Failures along the
 * way, and any parsed result, go to reportResult, which classifies them and sends two EventTracker
 * reports. DnsCrypto does the key-dependent encoding, and parsePack splits the decrypted text into
 * IPv4 and IPv6 entries with TTLs.
 */
package com.valdanor.pinduoduo.basekit.http.dns.provider;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.PLog;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsConfigInfo;
import com.valdanor.pinduoduo.basekit.http.dns.DnsNetworkState;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsIpFilter;
import com.valdanor.pinduoduo.basekit.http.dns.model.DnsIpEntry;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDnsProvider implements DnsProvider {
    private static final String TAG = "HttpDnsProvider";

    /**
     * Outcome of one HTTP attempt, created fresh by sendRequest. resolve may then overwrite
     * errorCode before handing it to reportResult.
     */
    private static final class CallResult {
        /**
         * 0 means no error so far. sendRequest sets -1, -101 or -201, and resolve sets -2, -202 or
         * -203.
         */
        int errorCode = 0;
        String errorMsg = "";
        /**
         * Stays 0 when no response arrived. reportResult uses this to tell transport failures
         * apart from HTTP outcomes.
         */
        int httpStatusCode = 0;
        String result = "";
        String headerString = "";
        /**
         * sendRequest always sets this to false. It is only echoed into the af_use_quickcall
         * report field.
         */
        boolean useQuickcall = false;
        /**
         * Value of the response's Cip header, copied onto the returned pack. It may be null if the
         * header is absent.
         */
        String clientIp = "";

        @Override
        public String toString() {
            return "HttpDnsCallResult{" +
                    "errorCode=" + errorCode +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", httpStatusCode=" + httpStatusCode +
                    ", result='" + result + '\'' +
                    ", headerString='" + headerString + '\'' +
                    ", useQuickcall=" + useQuickcall +
                    ", clientIp='" + clientIp + '\'' +
                    '}';
        }
    }

    @Override
    public HttpDnsPack resolve(String domain, int ipType, long reqTimeOut) {
        if (DnsCache.getInstance().getConfigInfo() == null) {
            PLog.w(TAG, "domain:%s, getConfigInfo null", domain);
            return null;
        }

        DnsConfigInfo dnsConfigInfo = DnsCache.getInstance().getConfigInfo();

        String urlDomain = null;
        String jsonDataStr = null;
        String headerString = null;

        // Copy of the configured list. Banning a URL later in the loop does not change which
        // entries this call walks.
        List<String> httpDnsRequestUrls = new ArrayList<>(dnsConfigInfo.getHttpdnsRequestUrls());
        long costMillis = 0;
        // At most three attempts: five configured URLs give 3, and an empty list skips the loop
        // and returns null without a report.
        int retryCount = Math.min(httpDnsRequestUrls.size(), 3);

        CallResult callResult = new CallResult();
        // totalTimeOut keeps the original budget because reqTimeOut is lowered after each failed
        // attempt.
        long startTime = SystemClock.uptimeMillis();
        final long totalTimeOut = reqTimeOut;
        for (int i = 0; i < retryCount; i++) {
            urlDomain = httpDnsRequestUrls.get(i);
            // The same domain is encrypted again on each attempt. An empty result means DnsCrypto
            // hit a cipher error, so the call stops after one report.
            String encryDomain = DnsCrypto.encrypt(domain);
            if (TextUtils.isEmpty(encryDomain)) {
                callResult.errorCode = -202;// 加密错误
                costMillis = SystemClock.uptimeMillis() - startTime;
                reportResult(domain, ipType, reqTimeOut, callResult, costMillis, -1, false, urlDomain);
                return null;
            }
            // The configured URL is expected to already carry a query string, since the domain is
            // appended with '&'.
            String requestUrl = urlDomain + "&dn=" + encryDomain;
            PLog.d(TAG, "requestHttpDnsResult domain:%s", domain);
            // Adds a type parameter built from the static string fields at the end of the class.
            // IPv6 uses IP_QUERY_CHAR four times, and dual-stack uses ADDRESS_PREFIX plus
            // ADDRESS_SUFFIX.
            if (1 == ipType) {
                requestUrl += HttpDnsProvider.QUERY_SEPARATOR + HttpDnsProvider.TYPE_PREFIX + HttpDnsProvider.TYPE_SUFFIX + HttpDnsProvider.ASSIGN + HttpDnsProvider.IP_QUERY_CHAR + HttpDnsProvider.IP_QUERY_CHAR + HttpDnsProvider.IP_QUERY_CHAR + HttpDnsProvider.IP_QUERY_CHAR;
            } else if (2 == ipType) {
                requestUrl += HttpDnsProvider.QUERY_SEPARATOR + HttpDnsProvider.TYPE_PREFIX + HttpDnsProvider.TYPE_SUFFIX + HttpDnsProvider.ASSIGN + HttpDnsProvider.ADDRESS_PREFIX + HttpDnsProvider.ADDRESS_SUFFIX;
            }
            // Replaces the previous attempt's CallResult, so only the last attempt's codes survive
            // to the later reports.
            callResult = sendRequest(null, requestUrl, null, 0, false, reqTimeOut);
            costMillis = SystemClock.uptimeMillis() - startTime;

            jsonDataStr = callResult.result;
            headerString = callResult.headerString;
            // Only an empty body counts as failure. A non-empty body of any status code goes on to
            // decryption.
            if (TextUtils.isEmpty(jsonDataStr)) {
                // A status code means the server answered with nothing, so the code -2 is set.
                // Otherwise sendRequest's own error code is reported as is.
                if (callResult.httpStatusCode != 0) {
                    PLog.w(TAG, "domain:%s, callRequest return empty. index:%d,retryCount:%d", domain, i + 1, retryCount);
                    callResult.errorCode = -2;// 返回为空
                    reportResult(domain, ipType, reqTimeOut, callResult, costMillis, -1, false, urlDomain);
                } else {
                    PLog.w(TAG, "domain:%s, callRequest error. index:%d,retryCount:%d, errorMsg:%s", domain, i + 1, retryCount, callResult.errorMsg);
                    reportResult(domain, ipType, reqTimeOut, callResult, costMillis, -1, false, urlDomain);
                }
                if (DnsNetworkState.getInstance().isInBackground()) {
                    PLog.d(TAG, "RequestDNS Failed in background, return null.");
                    return null;
                }

                // The remaining budget is recomputed from the total. With a 1000 ms total and 990
                // ms spent, 10 ms remain, which is under 20, so no retry. A budget of 0 or less
                // never triggers this check.
                if (reqTimeOut > 0) {
                    reqTimeOut = totalTimeOut - costMillis;
                    // 少于20ms则不重试了
                    if (reqTimeOut < 20) {
                        return null;
                    }
                }

                // Only an IO failure (-101) moves to the next URL, and only if the network state
                // allows banning. Every other failure ends the call.
                if (callResult.errorCode == -101 && DnsNetworkState.getInstance().canBanUrl()) {
                    dnsConfigInfo.banRequestUrl(urlDomain);
                    continue;
                } else {
                    return null;
                }
            } else {
                break;
            }
        }
        // Reached with an empty body when the last allowed attempt failed with a ban-and-continue.
        if (TextUtils.isEmpty(jsonDataStr)) {
            return null;
        }
        // The body is hex ciphertext. With no key configured it passes through unchanged.
        String postDecryptionDataStr = DnsCrypto.decrypt(jsonDataStr);
        PLog.d(TAG, "domain:%s, Decryption jsonDataStr:%s, headerString:%s", domain, postDecryptionDataStr, headerString);

        if (TextUtils.isEmpty(postDecryptionDataStr)) {
            callResult.errorCode = -202;// 解密错误
            reportResult(domain, ipType, reqTimeOut, callResult, costMillis, -1, false, urlDomain);
            return null;
        }

        HttpDnsPack result = null;

        // Parsing can throw, for example when the config has become null. Such failures are
        // reported as -203 and give a null result.
        try {
            result = parsePack(domain, postDecryptionDataStr, ipType);
            if (result != null) {
                result.clientIp = callResult.clientIp;
            }
        } catch (Exception e) {
            PLog.e(TAG, "domain:%s, exception e:%s", domain, e.toString());
            callResult.errorCode = -203;// 解析错误
            reportResult(domain, ipType, reqTimeOut, callResult, costMillis, -1, false, urlDomain);
        }

        // result 不为空时上报
        if (result != null) {
            // The reported TTL prefers the IPv4 entry. It stays -1 if neither family was filled. A
            // null result from parsePack without an exception sends no report at all.
            int ttl = -1;
            if (result.IPv4 != null) {
                ttl = result.IPv4.ttl;
            } else if (result.IPv6 != null) {
                ttl = result.IPv6.ttl;
            }
            reportResult(domain, ipType, reqTimeOut, callResult, costMillis, ttl, false, urlDomain);
        }
        if (result != null && result.getIPs().size() != 0) {
            // Only non-empty results are checked. The raw decrypted text and response headers go
            // along for the invalid-IP check when the AB flag is on.
            if (AbTestManager.getAbTest().isFlowControl("ab_monitor_abnormal_httpdns_4730", true)) {
                HttpDnsIpFilter.reportInvalidIp(domain, postDecryptionDataStr, headerString, result.getIPs().toString());
            }
        }
        PLog.d(TAG, "domain:%s, dnsPack:%s", domain, result);
        return result;
    }

    /**
     * Sends a custom report (id 10917) and an API report for one resolve outcome. All exceptions
     * are swallowed so that reporting never affects resolution. Every call in this class passes
     * cache as false.
     */
    private void reportResult(String domain, int ipType, long reqTimeOut, CallResult callResult, long costMillis, int httpDnsCacheTTL, boolean cache, String usedUrlDomain) {
        try {
            // Runs before the AB check, so the domain is recorded even when reporting is disabled.
            DnsNetworkState.getInstance().recordDomain("JAVA/" + domain, cache);
            PLog.i(TAG, "netlog JAVA httpdns domains:%s, isBatch:%b", domain, cache);

            boolean reportEnable = AbTestManager.getAbTest().isFlowControl("ab_httpdns_report_enable_5770", true);
            PLog.i(TAG, "report domains:%s, ipType:%d, timeout:%d, cost:%d, ttl:%d, reportEnable:%s, callResult:%s", domain, ipType, reqTimeOut, costMillis, httpDnsCacheTTL, reportEnable, callResult);
            if (!reportEnable) {
                PLog.d(TAG, "reportEnable false, domains:%s, callResult:%s", domain, callResult);
                return;
            }
            // t_vip 为请求url的host
            String t_vip = null;
            String t_host = domain;
            // 多域名取第一个用于上报
            if (!TextUtils.isEmpty(domain) && domain.contains(",")) {
                String[] temp = domain.split(",");
                if (temp != null && temp.length > 0) {
                    t_host = temp[0];
                } else {
                    PLog.e(TAG, "split domains error, domains:%s", domain);
                    t_host = null;
                }
            }


            // Classification examples: status 0 with -101 gives "socket"/-101. Status 0 with -202
            // keeps "decode"/-202. Status 503 gives "http"/503. Status 200 with -2 gives
            // "empty"/-2. Status 200 with 0 gives "ok"/200. Status 200 with -203 gives
            // "other"/-203.
            int f_code = -2;
            String t_errType = "decode";
            if (callResult.httpStatusCode == 0) {
                if (callResult.errorCode == -101) {
                    f_code = -101;
                    t_errType = "socket";
                } else if (callResult.errorCode == -202) {
                    f_code = -202;
                } else {
                    f_code = callResult.errorCode;
                    t_errType = "other";
                }
            } else if (callResult.httpStatusCode != 200) {
                t_errType = "http";
                f_code = callResult.httpStatusCode;
            } else if (callResult.errorCode == -202) {
                f_code = -202;
            } else if (callResult.errorCode == -2) {
                t_errType = "empty";
            } else if (callResult.errorCode == 0) {
                t_errType = "ok";
                f_code = callResult.httpStatusCode;
            } else {
                f_code = callResult.errorCode;
                t_errType = "other";
            }

            // f_url 为去掉 query 的请求url
            String f_url = null;

            final DnsConfigInfo dnsConfigInfo = DnsCache.getInstance().getConfigInfo();
            // Without a config, t_vip and f_url stay null and are reported as the text "null".
            if (dnsConfigInfo != null) {
                try {
                    t_vip = UrlUtils2.getHost(usedUrlDomain);
                    // Brackets are stripped from a host that contains them, as an IPv6 literal
                    // host would.
                    if (!TextUtils.isEmpty(t_vip) && t_vip.contains("[")) {
                        t_vip = t_vip.replace("[", "").replace("]", "");
                    }
                    int queryIndex = usedUrlDomain.indexOf("?");
                    if (queryIndex >= 0) {
                        f_url = usedUrlDomain.substring(0, queryIndex);
                    } else {
                        f_url = usedUrlDomain;
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "parse url e:%s", e.toString());
                }
            }

            Map<String, String> tags = new HashMap<>();
            tags.put("t_errtype", t_errType);
            // Concatenating with "" turns a null value into the text "null" instead of storing
            // null in the map.
            tags.put("t_host", t_host + "");
            tags.put("t_vip", t_vip + "");
            tags.put("t_provider", "wrapper");
            Map<String, String> extras = new HashMap<>();
            extras.put("f_url", f_url + "");
            extras.put("f_code", f_code + "");
            // Only ipType 1 is flagged as IPv6. Dual-stack (2) is reported as "false".
            extras.put("f_ipv6", ipType == 1 ? "true" : "false");
            extras.put("f_reqhost", domain);
            extras.put("af_use_quickcall", callResult.useQuickcall + "");
            Map<String, Long> longFields = new HashMap<>();
            long sendSize = 0;
            long recvSize = 0;
            // This is the length of the encrypted hex body as received, not of the decrypted text.
            // sendSize is always 0.
            if (!TextUtils.isEmpty(callResult.result)) {
                recvSize = callResult.result.length();
            }
            longFields.put("tv_total", costMillis);
            longFields.put("tv_sendSize", sendSize);
            longFields.put("tv_recvsize", recvSize);
            longFields.put("tv_proc_alive_duration", DnsNetworkState.getInstance().getAliveDuration());
            CustomReportParams customReportParams = new CustomReportParams.Builder().setId(10917L).setTags(tags).setExtras(extras).setLongFields(longFields).build();
            EventTracker.getInstance().report(customReportParams);

            // The API report is keyed by f_url, so a null f_url produces a report with a null id.
            ApiReportParams apiReportParams = new ApiReportParams.Builder().setId(f_url).addCode(f_code).addConn(1).addRspT(costMillis).addReqP(sendSize).addRspP(recvSize).addMethod(METHOD_PREFIX + HttpDnsProvider.METHOD_SUFFIX).setDebug(false).build();
            EventTracker.getInstance().report(apiReportParams);
        } catch (Exception e) {
            PLog.e(TAG, "report e:%s", e.toString());
        }
    }

    /**
     * For ipType 2 the text is "v4part-v6part". Any other type uses a single "ips,ttl" part.
     * Within a part, IPs are separated by ';'. A missing TTL falls back to the config's
     * dns_ttl_max, which is also passed to NumberParser.parseInt as its fallback.
     */
    private HttpDnsPack parsePack(String domain, String jsonDataStr, int ipType) {
        HttpDnsPack result = null;
        if (ipType == 2) {
            String[] ipInfos = jsonDataStr.split("-");
            if (ipInfos.length >= 2) {
                result = new HttpDnsPack();
                result.domain = domain;
                String[] ipv4Infos = ipInfos[0].split(",");
                // A part of "0" marks that family as absent, leaving its entry null.
                if (ipv4Infos.length > 0 && !ipv4Infos[0].equals("0")) {
                    String ips = ipv4Infos[0];
                    String ttl = ipv4Infos.length == 2 ? ipv4Infos[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);

                    result.IPv4 = new DnsIpEntry();
                    result.IPv4.ips = Arrays.asList(ips.split(";"));
                    result.IPv4.ttl = NumberParser.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    result.IPv4.source = "0";
                }

                String[] ipv6Infos = ipInfos[1].split(",");
                if (ipv6Infos.length > 0 && !ipv6Infos[0].equals("0")) {
                    String ips = ipv6Infos[0];
                    String ttl = ipv6Infos.length == 2 ? ipv6Infos[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);

                    result.IPv6 = new DnsIpEntry();
                    result.IPv6.ips = Arrays.asList(ips.split(";"));
                    result.IPv6.ttl = NumberParser.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    result.IPv6.source = "0";
                }
            }

        } else {
            String[] ipInfos = jsonDataStr.split(",");
            if (ipInfos.length > 0) {
                String ips = ipInfos[0];
                String ttl = ipInfos.length == 2 ? ipInfos[1] : String.valueOf(DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                result = new HttpDnsPack();
                result.domain = domain;
                // Type 0 fills IPv4. Every other type reaching this branch, including 1, fills
                // IPv6.
                if (ipType == 0) {
                    result.IPv4 = new DnsIpEntry();
                    result.IPv4.ips = Arrays.asList(ips.split(";"));
                    result.IPv4.ttl = NumberParser.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    result.IPv4.source = "0";
                } else {
                    result.IPv6 = new DnsIpEntry();
                    result.IPv6.ips = Arrays.asList(ips.split(";"));
                    result.IPv6.ttl = NumberParser.parseInt(ttl, DnsCache.getInstance().getConfigInfo().dns_ttl_max);
                    result.IPv6.source = "0";
                }
            }
        }
        return result;
    }

    /**
     * Runs one blocking GET through the client held by DnsCache and records the body, status,
     * headers and the Cip header. Failures become error codes instead of exceptions. requestType
     * and okForSuccess do not affect the request here.
     */
    private CallResult sendRequest(Object tag, String baseUrl, HashMap<String, String> header, int requestType, boolean okForSuccess, long reqTimeOut) {
        CallResult callResult = new CallResult();
        try {
            if (header == null) {
                header = new HashMap<>();
            }
            callResult.useQuickcall = false;
            // requestType (0 here) selected a transport of the modified client; the plain client
            // has one.
            Request request = new Request.Builder().tag(tag).url(baseUrl).headers(Headers.of(header)).build();
            if (DnsCache.getInstance().getHttpClient() != null) {
                OkHttpClient client = DnsCache.getInstance().getHttpClient();
                // A positive timeout derives a client with that call timeout for this request
                // only. Zero or less keeps the shared client's settings.
                if (reqTimeOut > 0) {
                    client = client.newBuilder().callTimeout(reqTimeOut, TimeUnit.MILLISECONDS).build();
                }
                Response response = client.newCall(request).execute();
                // The body is read fully as a string whatever the status code. A missing body
                // becomes "" so resolve sees it as empty.
                callResult.result = response.body() == null ? "" : response.body().string();
                callResult.httpStatusCode = response.code();
                if (response.headers() != null) {
                    callResult.headerString = response.headers().toString();
                    callResult.clientIp = response.headers().get("Cip");
                }
            } else {
                PLog.e(TAG, "getClient() null, url:%s", baseUrl);
                callResult.errorCode = -1;// 内部错误
            }
        } catch (IOException e) {
            PLog.e(TAG, "url:%s, e:%s ", baseUrl, e.toString());
            callResult.errorCode = -101;// 网络IO异常
            callResult.errorMsg = e.toString();
        } catch (Exception e) {
            PLog.e(TAG, "url:%s, e:%s", baseUrl, e.toString());
            callResult.errorCode = -201;// SDK内部捕捉的错误
            callResult.errorMsg = e.toString();
        }
        return callResult;
    }

    /**
     * DES/ECB/PKCS5Padding with the config's encryKey, with ciphertext carried as lowercase hex.
     * With no config or an empty key, both directions return their input unchanged.
     */
    static class DnsCrypto {
        public static String encrypt(String src) {
            if (null == DnsCache.getInstance().getConfigInfo())
                return src;
            DnsConfigInfo dnsConfigInfo = DnsCache.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(dnsConfigInfo.encryKey)) {
                return src;
            }
            try {
                Key key = new SecretKeySpec(dnsConfigInfo.encryKey.getBytes("utf-8"), "DES");
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] buff = cipher.doFinal(src.getBytes("utf-8"));
                // PKCS5 padding makes the ciphertext at least one block, so toHex gets a non-empty
                // array here.
                return toHex(buff);
            } catch (Throwable e) {
                PLog.e(HttpDnsProvider.TAG, Log.getStackTraceString(e));
            }
            // "" signals a cipher failure. resolve turns it into -202.
            return "";
        }

        public static String decrypt(String dest) {
            if (null == DnsCache.getInstance().getConfigInfo())
                return dest;
            DnsConfigInfo dnsConfigInfo = DnsCache.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(dnsConfigInfo.encryKey)) {
                return dest;
            }
            try {
                Key key = new SecretKeySpec(dnsConfigInfo.encryKey.getBytes("utf-8"), "DES");
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte decryptedData[] = cipher.doFinal(hexToBytes(dest));
                // The decrypted bytes are decoded with the platform default charset, while
                // encryption uses UTF-8.
                return new String(decryptedData);
            } catch (Throwable e) {
                PLog.e(HttpDnsProvider.TAG, Log.getStackTraceString(e));
            }
            return "";
        }

        /**
         * Each byte becomes two lowercase hex digits: 0x0A gives "0a", and -1 masked to 255 gives
         * "ff". null or empty input returns null, not "".
         */
        public static String toHex(byte[] input) {
            String result = "";
            if (input != null && input.length > 0) {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < input.length; i++) {
                    String hex = Integer.toHexString(input[i] & 0xFF);
                    if (hex.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(hex);
                }
                result = sb.toString();
            } else {
                return null;
            }
            return result;
        }

        /**
         * Reverses toHex: "0a" is upper-cased to "0A" and becomes byte 10. With odd length, the
         * last character is ignored, and null or "" returns null.
         */
        public static byte[] hexToBytes(String input) {
            if ((input == null) || (input.equals(""))) {
                return null;
            } else {
                input = input.toUpperCase();
                int length = input.length() / 2;
                char[] inputChars = input.toCharArray();
                byte[] result = new byte[length];
                for (int i = 0; i < length; i++) {
                    int pos = i * 2;
                    result[i] = (byte) (hexValue(inputChars[pos]) << 4 | hexValue(inputChars[pos + 1]));
                }
                return result;
            }
        }

        private static byte hexValue(char hexChar) {
            // The lookup table is uppercase only, which is why hexToBytes upper-cases its input
            // first.
            return (byte) "0123456789ABCDEF".indexOf(hexChar);
        }
    }

    /**
     * Pieces joined by resolve into the type query parameter and by reportResult into the API
     * report's method name. They are public and non-final, so assigning them anywhere changes
     * later requests and reports.
     */
    public static String QUERY_SEPARATOR = "&";
    public static String TYPE_PREFIX = "ty";
    public static String TYPE_SUFFIX = "pe";
    public static String ASSIGN = "=";
    public static String IP_QUERY_CHAR = "A";
    public static String ADDRESS_PREFIX = "ad";
    public static String ADDRESS_SUFFIX = "drs";
    public static String METHOD_PREFIX = "G";
    public static String METHOD_SUFFIX = "ET";

}
