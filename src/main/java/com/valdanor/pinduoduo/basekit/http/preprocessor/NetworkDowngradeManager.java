/*
 * Decides per URL whether a request should be downgraded while a circuit-break window is active:
 * cut off by API level, sent as plain http, or rewritten to a CDN address for H5 pages and APIs.
 * Rules arrive through the onRecv methods and are stored in shared fields and maps guarded by
 * oLock: a model holding ratios and a lifetime, a URL-to-CDN map for H5 pages and APIs, and an
 * API-level map. Each query runs the same path: it checks that the window has not expired, checks
 * that this user's stable hash bucket falls inside the matching ratio, then looks the URL up. A
 * separate local/CDN ratio pair is parsed and pushed to registered listeners whenever it changes.
 */
package com.valdanor.pinduoduo.basekit.http.preprocessor;

import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.identity.PddIdManager;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.NumberUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton; every query and update method synchronizes on the same oLock, so a
 * reader never sees a model paired with another model's expiry or a map half cleared.
 */
public class NetworkDowngradeManager {
    public static final String TAG = "NetworkDowngradeManager";
    public static final String DowngradeCircuitBreakHeader = "chiru-circuit-breaker";
    public static final int APIDowngradeCircuitBreakCode = 612;
    public static final String DowngradeStaticRatioHeader = "chiru-static";
    public static final int CMT_KV_REPORT_GROUP_ID = 30113;

    /**
     * Upper bound, in seconds, that checkValid allows for one break window.
     */
    private static final int MAX_DOWNGRADE_TIME = 60; // (s), 1min
    /**
     * Highest API level and also the level given to paths found in neither level map, so an
     * unlisted path is cut only when the model level is exactly 10.
     */
    private static final int MAX_DOWNGRADE_API_LEVEL = 10; // (下线 <= downgradeApiLevel)的接口
    /**
     * Ratios are out of 10000, so 10000 means every user; the same number is the modulus that
     * uidSample uses to place a user in a bucket from 0 to 9999.
     */
    private static final int MAX_DOWNGRADE_RATIO = 10000; // in万分之一

    /**
     * Selects which ratio field of the current model isUidHitSample tests against the user's
     * bucket.
     */
    private enum SampleType {
        ApiLevelSample, // 在 downgradeApiRatio 采样范围内，有 [接口级别; 页面级别] 采样
        ApiHttpOnlySample, // 在 httpOnlyRatio 采样范围内, 请求http
        H5CDNSample, // 在 h5DowngradeCdnRatio 采样范围内, html替换成cdn
        ApiCDNSample, // 在 apiDowngradeCdnRatio 采样范围内, api替换成cdn
    }

    /**
     * One break instruction: a lifetime in seconds, an API-level threshold, and four ratios out of
     * 10000; it is accepted only when checkValid passes.
     */
    public static class DowngradeCircuitBreakModel {
        long downgradeTime; // 接口级别/页面级别下线, s
        int downgradeApiLevel; // 表示接口级别最小(包括页面级别)的使用http，其它https
        int downgradeApiRatio; //  降级接口/页面(根据downgradeApiLevel)的比例， in万分之一
        int httpOnlyRatio; // http使用比例，in万分之一
        int apiDowngradeCdnRatio; // 降级到api cdn的比例，in万分之一
        int h5DowngradeCdnRatio; // 降级到h5 cdn的比例, in万分之一

        /**
         * -1 marks a field as unset; a field that the parser never assigns stays -1 and then fails
         * the negative check in checkValid.
         */
        public DowngradeCircuitBreakModel() {
            downgradeTime = -1;
            downgradeApiLevel = -1;
            downgradeApiRatio = -1;
            httpOnlyRatio = -1;
            apiDowngradeCdnRatio = -1;
            h5DowngradeCdnRatio = -1;
        }

        @Override
        public String toString() {
            return "DowngradeCircuitBreakModel{" +
                    "downgradeTime=" + downgradeTime +
                    ", downgradeApiLevel=" + downgradeApiLevel +
                    ", downgradeApiRatio=" + downgradeApiRatio +
                    ", httpOnlyRatio=" + httpOnlyRatio +
                    ", apiDowngradeCdnRatio=" + apiDowngradeCdnRatio +
                    ", h5DowngradeCdnRatio=" + h5DowngradeCdnRatio +
                    '}';
        }

        /**
         * True only when all six fields are in range: time 0..60, level 0..10, and each ratio
         * 0..10000; for example, api_ratio=12000 or time=120 makes the model invalid.
         */
        public boolean checkValid() {
            if (downgradeTime > MAX_DOWNGRADE_TIME || downgradeApiLevel > MAX_DOWNGRADE_API_LEVEL) {
                return false;
            }
            if (downgradeApiRatio > MAX_DOWNGRADE_RATIO || httpOnlyRatio > MAX_DOWNGRADE_RATIO ||
                    apiDowngradeCdnRatio > MAX_DOWNGRADE_RATIO ||
                    h5DowngradeCdnRatio > MAX_DOWNGRADE_RATIO) {
                return false;
            }
            if (downgradeTime < 0 || downgradeApiLevel < 0 ||
                    downgradeApiRatio < 0 || httpOnlyRatio < 0 ||
                    apiDowngradeCdnRatio < 0 || h5DowngradeCdnRatio < 0) {
                return false;
            }
            return true;
        }
    }

    //Singleton
    public static final NetworkDowngradeManager getInstance() {
        // The holder class is loaded only on first call, which gives lazy, thread-safe creation
        // without locking.
        return SingletonHolder.INSTANCE;
    }

    private NetworkDowngradeManager() {

    }

    private static class SingletonHolder {
        private static final NetworkDowngradeManager INSTANCE = new NetworkDowngradeManager();
    }

    /**
     * Keys are host+path (no scheme or query) as built by getHostAndPathFromUrl; values are the
     * replacement host+path.
     */
    private ConcurrentMap<String, String> h5DowngradeCdnUrlMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, String> apiDowngradeCdnUrlMap = new ConcurrentHashMap<>();
    /**
     * Holds the CDN entries whose key contains the {0} placeholder; each such key is matched as a
     * pattern, not by exact lookup.
     */
    private ConcurrentMap<String, String> restfulApiDowngradeCdnUrlMap = new ConcurrentHashMap<>();
    /**
     * Keys are bare URL paths as produced by getPathFromUrl, for example "/api/goods"; values are
     * API levels compared against the model level.
     */
    private ConcurrentMap<String, Integer> apiLevelMap = new ConcurrentHashMap<>();
    /**
     * Path templates containing {0}, such as "/api/goods/{0}", checked only when the exact path is
     * missing from apiLevelMap.
     */
    private ConcurrentMap<String, Integer> restfulApiLevelMap = new ConcurrentHashMap<>();

    /**
     * Kept after its window expires; isDowngradeWorking makes it count only while the clock is
     * before circuitBreakModelExpireTimestamp.
     */
    private DowngradeCircuitBreakModel circuitBreakModel = null;
    /**
     * Wall-clock milliseconds at which the current break ends; -1 keeps isDowngradeWorking false.
     */
    private long circuitBreakModelExpireTimestamp = -1;

    /**
     * Guards circuitBreakModel and its expiry, which are neither volatile nor atomic, and makes
     * each map replacement appear atomic to readers.
     */
    private Object oLock = new Object();

    /**
     * Volatile, so that a thread reading it outside the lock sees the last value written inside
     * onRecvChiruStaticRatio.
     */
    private volatile int redirectLocalRatio = -1; // 走直连的比例,in万分之一
    private volatile int redirectCdnRatio = -1; // 走CDN的比例, in万分之一
    /**
     * Copy-on-write list, so listeners can be added while onRecvChiruStaticRatio is iterating over
     * it; a listener added twice is notified twice.
     */
    private CopyOnWriteArrayList<RatioChangeListener> ratioListeners = new CopyOnWriteArrayList<>();

    /**
     * Parses text such as "time=30;api_level=3;api_ratio=5000;http_only=0;cdn_api=0;cdn_h5=0" into
     * a model, or returns null on empty input, a wrong element count, a malformed pair or a
     * negative number. Upper limits are not checked here; they are left to checkValid in
     * onRecvDowngradeCircuitBreak.
     */
    public static DowngradeCircuitBreakModel parseDowngradeCircuitBreakModel(String val) {
        DowngradeCircuitBreakModel model = null;
        do {
            if (TextUtils.isEmpty(val)) {
                break;
            }
            val = val.trim();
            // Exactly six elements are required; an unknown key still counts toward the six and is
            // ignored, so that value's field stays -1 and the model later fails checkValid.
            String[] elems = val.split(";");
            final int checkKeysNumber = 6;
            // split never returns null, so only the length test can reject input here.
            if (elems == null || elems.length != checkKeysNumber) {
                PLog.w(TAG, "parseDowngradeCircuitBreakModel parse error, val:%s", val);
                break;
            }

            // 所有key都检查
            model = new DowngradeCircuitBreakModel();
            for (String elem : elems) {
                // "time=30=1" splits into three parts and rejects the whole string, so a value
                // cannot contain '='.
                String[] keyValue = elem.split("=");
                if (keyValue == null || keyValue.length != 2) {
                    PLog.w(TAG, "parseDowngradeCircuitBreakModel parse error, elem:%s", elem);
                    model = null;
                    break;
                } else {
                    final String key = "time";
                    // Keys are compared case-insensitively, so "TIME=30" is accepted; a repeated
                    // key overwrites the earlier value.
                    if (key.equalsIgnoreCase(keyValue[0])) {
                        int t = NumberUtils.parseInt(keyValue[1], -1);
                        if (t < 0) {
                            PLog.e(TAG, "parse time error, elem:%s", elem);
                            model = null;
                            break;
                        }
                        model.downgradeTime = t;
                    } else {
                        final String keyL = "api_level";
                        if (keyL.equalsIgnoreCase(keyValue[0])) {
                            int apiL = NumberUtils.parseInt(keyValue[1], -1);
                            if (apiL < 0) {
                                PLog.e(TAG, "parse apiLevel error, elem:%s", elem);
                                model = null;
                                break;
                            }
                            model.downgradeApiLevel = apiL;
                        } else {
                            final String keyR = "api_ratio";
                            if (keyR.equalsIgnoreCase(keyValue[0])) {
                                int apiR = NumberUtils.parseInt(keyValue[1], -1);
                                if (apiR < 0) {
                                    PLog.e(TAG, "parse apiRatio error, elem:%s", elem);
                                    model = null;
                                    break;
                                }
                                model.downgradeApiRatio = apiR;
                            } else {
                                final String keyHttpOnly = "http_only";
                                if (keyHttpOnly.equalsIgnoreCase(keyValue[0])) {
                                    int httpOnly = NumberUtils.parseInt(keyValue[1], -1);
                                    if (httpOnly < 0) {
                                        PLog.e(TAG, "parse httpOnlyRatio error, elem:%s", elem);
                                        model = null;
                                        break;
                                    }
                                    model.httpOnlyRatio = httpOnly;
                                } else {
                                    final String keyCdnApi = "cdn_api";
                                    if (keyCdnApi.equalsIgnoreCase(keyValue[0])) {
                                        int cdnApi = NumberUtils.parseInt(keyValue[1], -1);
                                        if (cdnApi < 0) {
                                            PLog.e(TAG, "parse cdnApiRatio error, elem:%s", elem);
                                            model = null;
                                            break;
                                        }
                                        model.apiDowngradeCdnRatio = cdnApi;
                                    } else {
                                        final String keyCdnH5 = "cdn_h5";
                                        if (keyCdnH5.equalsIgnoreCase(keyValue[0])) {
                                            int cdnH5 = NumberUtils.parseInt(keyValue[1], -1);
                                            if (cdnH5 < 0) {
                                                PLog.e(TAG, "parse cdnH5Ratio error, elem:%s", elem);
                                                model = null;
                                                break;
                                            }
                                            model.h5DowngradeCdnRatio = cdnH5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while (false);
        // Each break inside the for loop leaves only that loop, after model has been set to null,
        // so the do-while then ends and null is returned.
        return model;
    }

    public static String getPathFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A path without a leading slash gets one prefixed, so that it can match map keys that
        // start with "/".
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    public static String getHostAndPathFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String host = uri.getHost();
        // Without a host or a path there is no key to match or replace, so null makes both CDN
        // checks return false.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(host)) {
            return null;
        }
        return host + path;
    }

    /**
     * Returns (true, rewritten URL) only when a break is active, the user falls in the h5 CDN
     * ratio and the exact host+path has a non-empty mapping; otherwise it returns (false, "").
     * Unlike the API variant, there is no {0} pattern matching here.
     */
    public Pair<Boolean, String> isH5UseCdnDowngradeUrl(String url) {
        final Pair<Boolean, String> falsePair = new Pair<>(false, "");
        synchronized (oLock) {
            do {
                if (TextUtils.isEmpty(url)) {
                    break;
                }
                // Runs first so that an expired or absent model rejects the request before the
                // user is sampled, which also keeps isUidHitSample from seeing a null model.
                if (!isDowngradeWorking()) {
                    break;
                }
                if (!isUidHitSample(SampleType.H5CDNSample)) {
                    break;
                }
                // The key is computed after the cheap checks, so URL parsing happens only for
                // requests that could be rewritten.
                final String key = getHostAndPathFromUrl(url);
                if (TextUtils.isEmpty(key)) {
                    PLog.w(TAG, "isH5UseCdnDowngradeUrl invalid url:%s", url);
                    return falsePair;
                }
                if (h5DowngradeCdnUrlMap.containsKey(key)) {
                    String value = h5DowngradeCdnUrlMap.get(key);
                    if (TextUtils.isEmpty(value)) {
                        break;
                    }
                    String cdnUrl = url.replace(key, value);
                    PLog.v(TAG, "isH5UseCdnDowngradeUrl originUrl:%s, cdnUrl:%s", url, cdnUrl);
                    return new Pair<Boolean, String>(true, cdnUrl);
                }
            } while (false);
        }
        return falsePair;
    }

    /**
     * Same gate as the H5 variant; when the exact host+path is not mapped, it falls back to {0}
     * patterns and returns the first one that fully matches, in map iteration order.
     */
    public Pair<Boolean, String> isApiUseCdnDowngradeUrl(String url) {
        final Pair<Boolean, String> falsePair = new Pair<>(false, "");
        synchronized (oLock) {
            do {
                if (TextUtils.isEmpty(url)) {
                    break;
                }
                if (!isDowngradeWorking()) {
                    break;
                }
                if (!isUidHitSample(SampleType.ApiCDNSample)) {
                    break;
                }
                final String key = getHostAndPathFromUrl(url);
                if (TextUtils.isEmpty(key)) {
                    PLog.w(TAG, "isApiUseCdnDowngradeUrl invalid url:%s", url);
                    return falsePair;
                }
                // An exact entry takes priority over every pattern, even when its value is empty,
                // in which case the method returns false without trying patterns.
                if (apiDowngradeCdnUrlMap.containsKey(key)) {
                    String value = apiDowngradeCdnUrlMap.get(key);
                    if (TextUtils.isEmpty(value)) {
                        break;
                    }
                    String cdnUrl = url.replace(key, value);
                    PLog.v(TAG, "isApiUseCdnDowngradeUrl originUrl:%s, cdnUrl:%s", url, cdnUrl);
                    return new Pair<Boolean, String>(true, cdnUrl);
                } else {
                    // Iteration order of a ConcurrentHashMap is not defined, so when two patterns
                    // could match the same URL the one chosen can vary.
                    for (Map.Entry<String, String> e : restfulApiDowngradeCdnUrlMap.entrySet()) {
                        if (TextUtils.isEmpty(e.getKey())) {
                            PLog.e(TAG, "entry.getKey() empty.");
                            continue;
                        }

                        // The text before '{' is a literal prefix; testing it with startsWith
                        // skips compiling a regex for patterns that cannot match.
                        int index = e.getKey().indexOf('{');
                        String prefix = (index == -1) ? "" : e.getKey().substring(0, index);
                        if (key.startsWith(prefix)) {
                            // Turns "h/goods/{0}" into "h/goods/([^/]+?)$", so {0} takes exactly
                            // one path segment: "h/goods/123" matches, while "h/goods/1/2" does
                            // not.
                            String regex = e.getKey().replace("{0}", "([^/]+?)") + "$";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(key);
                            if (matcher.matches()) {
                                // The segment that {0} captured, "123" in the example above, is
                                // substituted into the mapped value.
                                String groupIdx0 = matcher.group(1);
                                String entryV = restfulApiDowngradeCdnUrlMap.get(e.getKey());
                                if (!TextUtils.isEmpty(entryV) && entryV.contains("{0}")) {
                                    String cdnUrl = entryV.replace("{0}", groupIdx0);
                                    // With value "c/static/{0}.json", the key "h/goods/123"
                                    // becomes "c/static/123.json" inside the full original URL.
                                    cdnUrl = url.replace(key, cdnUrl);
                                    return new Pair<Boolean, String>(true, cdnUrl);
                                } else {
                                    PLog.w(TAG, "invalid cdnUri:%s, origin:%s, key:%s",
                                            entryV, url, e.getKey());
                                    return falsePair;
                                }
                            }
                        }
                    }
                }
            } while (false);
        }
        return falsePair;
    }

    /**
     * True when the URL's API level is at or below the model's downgradeApiLevel, for example
     * model level 3: a level-2 path is cut and a level-5 path is not. An exact path entry wins
     * over patterns, and a path matching neither is treated as level 10.
     */
    public boolean isApiDowngradeCircuitBreak(String url) {
        boolean downgradeFlag = false;
        synchronized (oLock) {

            do {
                // Keyed by path only, so the same path on different hosts gets the same level.
                String key = getPathFromUrl(url);
                if (TextUtils.isEmpty(key)) {
                    break;
                }
                if (!isDowngradeWorking()) {
                    break;
                }
                if (!isUidHitSample(SampleType.ApiLevelSample)) {
                    break;
                }
                if (apiLevelMap.containsKey(key)) {
                    // circuitBreakModel is non-null here because isDowngradeWorking passed under
                    // the same lock; map values are non-null because onRecvApiLevelMap skips null
                    // values, so unboxing cannot fail.
                    downgradeFlag = (apiLevelMap.get(key) <= circuitBreakModel.downgradeApiLevel);
                    break;
                }

                // Default used when no pattern matches.
                int matchRestfulLevel = MAX_DOWNGRADE_API_LEVEL;
                boolean foundRestful = false;
                for (Map.Entry<String, Integer> e : restfulApiLevelMap.entrySet()) {
                    int index = e.getKey().indexOf('{');
                    String prefix = (index == -1) ? "" : e.getKey().substring(0, index);
                    if (key.startsWith(prefix)) {
                        String regex = e.getKey().replace("{0}", "([^/]+?)") + "$";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(key);
                        if (matcher.matches()) {
                            matchRestfulLevel = e.getValue();
                            foundRestful = true;
                            break;
                        }
                    }
                }
                if (foundRestful) {
                    downgradeFlag = (matchRestfulLevel <= circuitBreakModel.downgradeApiLevel);
                    break;
                }
                // With checkValid capping the level at 10, an unlisted path is cut only when the
                // model level is exactly 10, the setting that covers every API.
                downgradeFlag = (MAX_DOWNGRADE_API_LEVEL <= circuitBreakModel.downgradeApiLevel);
            } while (false);
        }
        return downgradeFlag;
    }

    // 是否使用http
    public boolean isUseHttpOnly() {
        // True only while a break is active and the user's bucket is below httpOnlyRatio; the
        // decision is per user, not per URL.
        synchronized (oLock) {
            if (!isDowngradeWorking() || !isUidHitSample(SampleType.ApiHttpOnlySample)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Adds a listener for changes to the local/CDN ratios; a null listener is logged and ignored,
     * and the current ratios are not delivered at registration.
     */
    public void registerRatioListener(RatioChangeListener l) {
        try {
            synchronized (oLock) {

                // Re-creates the list if it is null, so the add below cannot fail.
                if (ratioListeners == null) {
                    ratioListeners = new CopyOnWriteArrayList<>();
                }

                if (l == null) {
                    PLog.e(TAG, "registerRatioListener l is null");
                    return;
                }
                ratioListeners.add(l);
            }
        } catch (Exception e) {
            PLog.e(TAG, "registerRatioListener e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Accepts exactly "local_ratio=A;cdn_ratio=B" in that order with case-sensitive keys, for
     * example "local_ratio=2000;cdn_ratio=500". It returns true for any well-formed, non-negative
     * pair, even when nothing changed, and false for bad input or when an exception is caught.
     */
    public boolean onRecvChiruStaticRatio(String val) {
        try {
            synchronized (oLock) {
                do {
                    if (TextUtils.isEmpty(val)) {
                        PLog.e(TAG, "onRecvChiruStaticRatio value empty");
                        break;
                    }

                    // Anything other than two ';'-separated parts fails, including a trailing ';'
                    // followed by a third element.
                    String[] vs = val.split(";");
                    if (vs == null || vs.length != 2) {
                        PLog.e(TAG, "onRecvChiruStaticRatio invalid, value:%s", val);
                        break;
                    }

                    String[] vs0 = vs[0].split("=");
                    if (vs0 == null || vs0.length != 2) {
                        PLog.e(TAG, "onRecvChiruStaticRatio invalid2, value:%s", val);
                        break;
                    }
                    // Unlike the model parser, keys here are matched with equals, so "LOCAL_RATIO"
                    // is rejected.
                    if (!vs0[0].equals("local_ratio")) {
                        PLog.e(TAG, "onRecvChiruStaticRatio invalid3, value:%s", val);
                        break;
                    }
                    // A value that is not a number becomes -1 and is rejected by the check below;
                    // no upper limit of 10000 is applied.
                    int localRatio = NumberUtils.parseInt(vs0[1], -1);

                    String[] vs1 = vs[1].split("=");
                    if (vs1 == null || vs1.length != 2) {
                        PLog.e(TAG, "onRecvChiruStaticRatio invalid4, value:%s", val);
                        break;
                    }
                    if (!vs1[0].equals("cdn_ratio")) {
                        PLog.e(TAG, "onRecvChiruStaticRatio invalid5, value:%s", val);
                        break;
                    }
                    int cdnRatio = NumberUtils.parseInt(vs1[1], -1);
                    // Checked only after both values are parsed, so a bad value on either side
                    // leaves the stored ratios untouched.
                    if (localRatio < 0 || cdnRatio < 0) {
                        PLog.e(TAG, "parse ratio error, (%d, %d)", localRatio, cdnRatio);
                        break;
                    }

                    // Listeners fire only on an actual change, so a repeated identical value
                    // produces no notification.
                    if (localRatio != redirectLocalRatio || cdnRatio != redirectCdnRatio) {
                        redirectLocalRatio = localRatio;
                        redirectCdnRatio = cdnRatio;

                        // 有任何变化都通知到监听者
                        if (ratioListeners != null) {
                            // Listeners run on the calling thread while oLock is held, so a slow
                            // listener delays every query method.
                            for (RatioChangeListener l : ratioListeners) {
                                if (l != null) {
                                    l.onRatioChanged(redirectLocalRatio, redirectCdnRatio);
                                } else {
                                    PLog.e(TAG, "RedirectRatioStaticListener listener null");
                                }
                            }
                        }
                    } else {
                        PLog.v(TAG, "onRecvChiruStaticRatio, value:%s not change", val);
                    }

                    // Reached only by a valid pair; every break above leads to the false return.
                    return true;
                } while (false);
            }
        } catch (Exception e) {
            PLog.e(TAG, "onRecvChiruStaticRatio e:%s", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Installs a new break or ends the current one; an invalid model is logged and dropped, and
     * the previous break stays in force.
     */
    public void onRecvDowngradeCircuitBreak(DowngradeCircuitBreakModel model) {
        synchronized (oLock) {
            do {
                if (model == null) {
                    PLog.e(TAG, "onRecvDowngradeCircuitBreak model null");
                    break;
                }

                // downgradeTime <= 0, 表示要取消熔断
                if (model.downgradeTime <= 0) {
                    // Ending a break only resets the expiry; the old model object stays but
                    // isDowngradeWorking now returns false.
                    PLog.w(TAG, "remove downgrade strategy, model:%s");
                    circuitBreakModelExpireTimestamp = -1;
                    break;
                }

                // Validated after the cancel check, so time=0 cancels even if other fields are out
                // of range.
                if (!model.checkValid()) {
                    PLog.e(TAG, "invalid downgradeTime, model:%s", model.toString());
                    break;
                }

                long nowTimestamp = System.currentTimeMillis();
                PLog.i(TAG, "onRecvDowngradeCircuitBreak model:%s, old:%s, " +
                                "old expire:%d, now:%d",
                        model.toString(),
                        circuitBreakModel == null ? "null" : circuitBreakModel.toString(),
                        circuitBreakModelExpireTimestamp, nowTimestamp);
                // A valid model replaces the old one outright and restarts the window from now,
                // rather than extending the previous one.
                circuitBreakModel = model;
                // Seconds are converted to milliseconds in long arithmetic, for example time=30
                // gives an expiry of now+30000.
                circuitBreakModelExpireTimestamp = nowTimestamp + model.downgradeTime * 1000L;
            } while (false);
        }
    }

    /**
     * Replaces the whole H5 map; clear followed by putAll under the lock means locked readers
     * never see a mix of the old and new maps.
     */
    public void onRecvH5DowngradeCdnUrlMap(Map<String, String> cdnMap) {
        synchronized (oLock) {
            h5DowngradeCdnUrlMap.clear();
            h5DowngradeCdnUrlMap.putAll(cdnMap);
        }
    }

    /**
     * Splits the incoming map by whether a key contains {0}: templates go to the pattern map, the
     * rest to the exact map; null keys and values are skipped.
     */
    public void onRecvApiDowngradeCdnUrlMap(Map<String, String> cdnMap) {
        synchronized (oLock) {
            apiDowngradeCdnUrlMap.clear();
            restfulApiDowngradeCdnUrlMap.clear();
            for (Map.Entry<String, String> e : cdnMap.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                // A {0} key is kept only in the pattern map, so the exact lookup never finds it.
                if (e.getKey().contains("{0}"))
                    restfulApiDowngradeCdnUrlMap.put(e.getKey(), e.getValue());
                else
                    apiDowngradeCdnUrlMap.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Same split as the CDN update, for path-to-level entries; the previous contents of both level
     * maps are discarded.
     */
    public void onRecvApiLevelMap(Map<String, Integer> levelMap) {
        synchronized (oLock) {
            apiLevelMap.clear();
            restfulApiLevelMap.clear();
            for (Map.Entry<String, Integer> e : levelMap.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                // Template paths such as "/api/goods/{0}" go to the pattern map used after an
                // exact lookup misses.
                if (e.getKey().contains("{0}"))
                    restfulApiLevelMap.put(e.getKey(), e.getValue());
                else
                    apiLevelMap.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Callers must hold oLock, because circuitBreakModel and the expiry timestamp are read without
     * any other visibility guarantee.
     */
    private boolean isDowngradeWorking() {
        return (System.currentTimeMillis() < circuitBreakModelExpireTimestamp &&
                circuitBreakModel != null);
    }

    /**
     * False when no model is present; otherwise it tests the user's bucket against the ratio
     * chosen by sampleType.
     */
    private boolean isUidHitSample(SampleType sampleType) {
        boolean result = false;
        switch (sampleType) {
            case ApiLevelSample: {
                if (circuitBreakModel != null &&
                        uidSample(circuitBreakModel.downgradeApiRatio)) {
                    result = true;
                }
                break;
            }

            case ApiHttpOnlySample: {
                if (circuitBreakModel != null &&
                        uidSample(circuitBreakModel.httpOnlyRatio)) {
                    result = true;
                }
                break;
            }

            case H5CDNSample: {
                if (circuitBreakModel != null &&
                        uidSample(circuitBreakModel.h5DowngradeCdnRatio)) {
                    result = true;
                }
                break;
            }

            case ApiCDNSample: {
                if (circuitBreakModel != null &&
                        uidSample(circuitBreakModel.apiDowngradeCdnRatio)) {
                    result = true;
                }
                break;
            }
            default: {
            }
        }
        return result;
    }


    /**
     * Hashes the uid's MD5 text into a bucket from 0 to 9999 and hits when bucket < ratio. Ratio 0
     * never hits and 10000 always does. A given uid always lands in the same bucket, so the user's
     * result stays the same across calls, and a user in bucket 500 is in every sample whose ratio
     * exceeds 500.
     */
    private boolean uidSample(final int sampleRatio) {
        boolean result = true;
        do {
            // Model ratios are already bounded by checkValid; this guard rejects any out-of-range
            // value that still arrives here.
            if (sampleRatio > MAX_DOWNGRADE_RATIO || sampleRatio < 0) {
                PLog.e(TAG, "invalid sampleRation:%d", sampleRatio);
                result = false;
                break;
            }
            // Hashing the uid through MD5 spreads similar ids evenly across the buckets.
            String pddid = PddIdManager.getInstance().getUid();
            // 对pddid 取md5
            String pddidMd5 = MD5Utils.digest(pddid);
            if (pddidMd5 == null) {
                PLog.e(TAG, "pddid:%s, md5 null", pddid);
                result = false;
                break;
            }

            // String.hashCode of the MD5 text is fixed by the Java spec, so the bucket is the same
            // on every device and every run.
            int hashCode = pddidMd5.hashCode();
            // Math.abs(Integer.MIN_VALUE) is still negative, so that one hash gives -3648 here.
            int mod = Math.abs(hashCode) % MAX_DOWNGRADE_RATIO;
            // Folds that case back into range: 10000 + (-3648) = 6352.
            if (mod < 0) {
                PLog.e(TAG, "mod(%d) < 0, hashCode:%d", mod, hashCode);
                mod = MAX_DOWNGRADE_RATIO + mod;
            }

            // A bucket equal to the ratio misses: ratio 5000 takes buckets 0..4999, exactly half
            // of the 10000.
            if (mod >= sampleRatio) {
                result = false;
                break;
            }
        } while (false);

        return result;
    }
}
