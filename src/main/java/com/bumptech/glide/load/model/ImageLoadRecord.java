/*
 * Collects diagnostics for one image load (timings, sizes, cache and network details, errors) in
 * public mutable fields that other stages fill in, and formats them as log strings. Records live
 * in a shared queue. An obtain overload takes a record from it, or builds one, and seeds the
 * identity fields. The pipeline then writes to the record, and recycle resets it and puts it back.
 * A record must not be used after recycle, because the next obtain may hand it to another request.
 * getTag and getWebImageInfo memoize their results in private fields that only recycle clears.
 */
package com.bumptech.glide.load.model;

import com.bumptech.glide.util.ImageUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.log.Logger2;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 用于记录一次图片请求过程中的耗时、尺寸等信息，实例通过对象池复用。
 */
public class ImageLoadRecord {
    /**
     * Shared by every thread that obtains or recycles records. Each access is wrapped in
     * synchronized (pool), so the queue itself is the lock.
     */
    private static final Queue<ImageLoadRecord> pool = ImageUtils.createQueue(128);

    /**
     * Set by obtain to "new" when the pool was empty and a record had to be constructed, or
     * "reuse" when one was taken from the pool. toString prints it.
     */
    public String createType;
    public long extraId = 0;
    /**
     * Last segment of getTag. Written only by init and cleared by recycle.
     */
    private String cacheSuffix;
    /**
     * getTag()的缓存结果。
     */
    private String tagCache;
    /**
     * Still written by every obtain overload through init, and cleared on recycle.
     */
    @Deprecated
    public String bizTag;
    public Map<String, String> extras;
    public long loadId;
    /**
     * 图片加载过程记录信息
     */
    public StringBuffer loadInfo = new StringBuffer();
    /**
     * Leading text of describe. Like loadInfo, recycle gives it a new buffer rather than clearing
     * the old one.
     */
    public StringBuffer urlInfo = new StringBuffer();
    public boolean isRLAndDecode = false;
    public boolean rLAndDResult = false;
    public boolean isCDCache = false;
    public boolean fromCache = false;
    public boolean dOnly = false;
    public boolean combine = false;
    public boolean fromPrefetch = false;
    public boolean preloaded = false;
    public String pageSN;
    public Map<String, String> headers;
    public int attempt;
    public int targetIndex = -1;
    /**
     * getWebImageInfo parses rewriteUrl only when this is true. recycle puts it back to false.
     */
    public boolean allowRewrite = false;
    public boolean allowCache = false;
    public boolean disableDownSampler = false;
    public boolean enableDecode = false;
    public String remark = "";
    public String originUrl;
    /**
     * Starts empty rather than null, so describe and getWebImageInfo always get a string. An empty
     * value makes the URL constructor in getWebImageInfo throw, which is recorded as a failed
     * rewrite.
     */
    public String rewriteUrl = "";
    public long startTime;
    public long endTime;
    public int beginTimes = 0;
    public long seqTime = 0;
    public boolean isFromMemory = false;
    public int outWidth;
    public int outHeight;
    public int vWidth = 0;
    public int vHeight = 0;
    public int decodeWidth;
    public int decodeHeight;
    public int dWidth;
    public int dHeight;
    public int dBSize;
    public int oWidth;
    public int oHeight;
    public Bitmap.Config bConfig;
    /**
     * Defaults to 1, which recycle restores. pixelLimitMessage prints it as sampleSize.
     */
    public int sSize = 1;
    public long uStart;
    public long vStart;
    public long fDTimes = 0;
    public long xStart;
    public long diskTime;
    public long cFSize;
    public String cacheFilePath;
    public String resource;
    public boolean hasNetTime = false;
    public String iFormat;
    public int fCount;
    public com.bumptech.glide.load.engine.diskcache.DiskCacheType dDType;
    public DiskCacheStrategy bDCStrategy;
    public DiskCacheStrategy rDCStrategy;
    public String cacheKey;
    public int transformCount;
    public String tId;
    public long sLToBeginTime;
    public long sLToBegin;
    public long bToSReady;
    public long stdc;
    public long disk;
    public long dFOpen;
    public long diskGet;
    public long dCToLFailed;
    public long stds;
    public long requestDispatch;
    public String netStage;
    public long loadData = 0;
    public long fComponent = 0;
    public int netTimes;
    public String netStatus;
    public String netLR;
    public String aUDomains;
    public String cMCodes;
    public String cdnHeaders;
    public long cdnCost;
    public String cdnIp;
    /**
     * Defaults to "skip" rather than null. recycle restores the same value, and toString prints
     * it.
     */
    public String dPType = "skip";
    public String dnsIps;
    public String reqHost;
    public String reqPath;
    public String reqProto;
    public long dns;
    public long connect;
    public long tlsConnect;
    public boolean reuseConn;
    public long latency;
    public long receive;
    public long sendTime;
    public long waitTime;
    public long wSource = 0;
    public boolean aWSource = false;
    public long wResult = 0;
    public boolean aWResult = false;
    public long cResult;
    public long decode;
    public long transform;
    public long ts;
    public long total;
    public String pageType;
    public int onETBReady = 0;
    public boolean isLoaded;
    public List<NetTimes> sourceList;
    public int bitmapCount;
    public int bitmapIndex;
    public boolean hasFallback;
    public int errorCode;
    public String errorMsg;
    public Exception decodeException;
    public String decodeMsg;
    public boolean isFailed;
    /**
     * Once true, getWebImageInfo returns null without parsing again, until recycle clears it.
     * getWebImageInfo sets it on an unsupported query or on any exception while parsing.
     */
    public boolean rewriteFailed;
    public int orderIndex = -1;
    public String errorDetail;
    public boolean isCanceled;
    public boolean isTimeout;
    public boolean supportLocalWatermark = false;
    public Exception loadException;
    public String extraProps;
    public long bizId;
    public String businessType;
    public boolean ignoreComponent;
    public int oldQuality;
    public int expQuality;
    public int thumbWidth;
    public boolean modelRewritten;
    public boolean bitmapTarget;
    public boolean emptyUrl;
    public String emptyUrlStack;
    public String pdicFailedMsg;
    public int pdicFailedCode;
    public String cdnCacheStatus;
    public String finishedCdnIp;
    public String remoteAddress;
    public String connectException;
    public String callException;
    public int responseCode;
    public long resourceSize;
    public int densityLevel;
    public int densityDpi;
    public boolean uniqueGifDecoder;
    public int ipStack;
    public String thumbnailResult;
    public boolean cdnWatermark;
    public String relationCacheUrl;
    public boolean tryRelationCache;
    public boolean hitRelationCache;
    public String h3Url;
    /**
     * Web图下载信息
     */
    private WebImageInfo webImageInfo;

    /**
     * Private, so records are only created by obtain, when the pool has nothing to hand out.
     */
    private ImageLoadRecord() {
    }

    /**
     * Writes only the nine identity fields. Every other field relies on recycle, or on the
     * declarations for a new record, having already set its initial value.
     */
    private void init(String createType, String originUrl, String pageSN, long loadId,
                      Map<String, String> headers, String bizTag, String cacheSuffix, boolean fromCache, boolean allowCache) {
        this.originUrl = originUrl;
        this.pageSN = pageSN;

        this.loadId = loadId;
        this.headers = headers;
        this.createType = createType;
        this.bizTag = bizTag;
        this.cacheSuffix = cacheSuffix;
        this.fromCache = fromCache;
        this.allowCache = allowCache;
    }

    /**
     * 从对象池取出实例，池为空时新建。
     */
    public static ImageLoadRecord obtain(String originUrl, String pageSN, long loadId, Map<String, String> headers,
                                         String bizTag, String cacheSuffix, boolean fromCache, boolean allowCache) {
        // Assumed to be a reuse until the poll below comes back empty.
        String createType = "reuse";
        ImageLoadRecord record;
        // Only the poll is done under the lock. The polled record is no longer in the queue, so no
        // other thread can reach it while init runs.
        synchronized (pool) {
            record = pool.poll();
        }
        if (record == null) {
            record = new ImageLoadRecord();
            createType = "new";
        }
        record.init(createType, originUrl, pageSN, loadId, headers, bizTag, cacheSuffix, fromCache, allowCache);
        return record;
    }

    /**
     * Same as the eight-argument obtain, then also records whether the request was preloaded and
     * stores extraId, which getTag appends after pageSN.
     */
    public static ImageLoadRecord obtain(String originUrl, String pageSN, long loadId, Map<String, String> headers,
                                         boolean preloaded, long extraId, String bizTag, String cacheSuffix,
                                         boolean fromCache, boolean allowCache) {
        ImageLoadRecord record = obtain(originUrl, pageSN, loadId, headers, bizTag, cacheSuffix, fromCache, allowCache);
        record.preloaded = preloaded;
        record.extraId = extraId;
        return record;
    }

    /**
     * The record GlideUtils opens for each request: the model as a string, the page it serves and
     * the business that asked.
     */
    public static ImageLoadRecord obtain(String model, String pageSN, long loadId, Map<String, String> extras,
                                         long bizId, String businessType, String bizTag,
                                         boolean ignoreComponent) {
        // Seeds no headers and no cache suffix, with fromCache false and allowCache true. The
        // caller's map is kept as extras, not headers.
        ImageLoadRecord record = obtain(model, pageSN, loadId, null, bizTag, null, false, true);
        record.extras = extras;
        record.bizId = bizId;
        record.businessType = businessType;
        record.ignoreComponent = ignoreComponent;
        // startTime is set only by this overload. The other two leave it at zero, from recycle or
        // the declaration.
        record.startTime = com.bumptech.glide.util.Clock.now();
        return record;
    }

    /**
     * 重置所有字段并放回对象池。
     */
    public void recycle() {
        // Fields go back to the values their declarations give: dPType "skip", sSize 1,
        // targetIndex and orderIndex -1, remark and rewriteUrl empty. This matters because init
        // sets only nine fields. A field added to the class must also be reset here, or its value
        // carries into the next request that obtains this record.
        createType = null;
        extraId = 0L;
        cacheSuffix = null;
        tagCache = null;
        bizTag = null;
        extras = null;
        loadId = 0L;
        // New buffers are assigned, so any reference to an old buffer taken during the previous
        // request keeps its text.
        loadInfo = new StringBuffer();
        urlInfo = new StringBuffer();
        isRLAndDecode = false;
        rLAndDResult = false;
        isCDCache = false;
        fromCache = false;
        dOnly = false;
        combine = false;
        fromPrefetch = false;
        preloaded = false;
        pageSN = null;
        headers = null;
        attempt = 0;
        targetIndex = -1;
        allowRewrite = false;
        allowCache = false;
        disableDownSampler = false;
        enableDecode = false;
        remark = "";
        originUrl = null;
        rewriteUrl = "";
        startTime = 0L;
        endTime = 0L;
        beginTimes = 0;
        seqTime = 0L;
        isFromMemory = false;
        outWidth = 0;
        outHeight = 0;
        vWidth = 0;
        vHeight = 0;
        decodeWidth = 0;
        decodeHeight = 0;
        dWidth = 0;
        dHeight = 0;
        dBSize = 0;
        oWidth = 0;
        oHeight = 0;
        bConfig = null;
        sSize = 1;
        uStart = 0L;
        vStart = 0L;
        fDTimes = 0L;
        xStart = 0L;
        cFSize = 0L;
        cacheFilePath = null;
        resource = null;
        hasNetTime = false;
        iFormat = null;
        fCount = 0;
        dDType = null;
        bDCStrategy = null;
        rDCStrategy = null;
        cacheKey = null;
        transformCount = 0;
        tId = null;
        sLToBeginTime = 0L;
        sLToBegin = 0L;
        bToSReady = 0L;
        stdc = 0L;
        disk = 0L;
        dFOpen = 0L;
        diskGet = 0L;
        dCToLFailed = 0L;
        stds = 0L;
        requestDispatch = 0L;
        netStage = null;
        loadData = 0L;
        fComponent = 0L;
        netTimes = 0;
        netStatus = null;
        netLR = null;
        aUDomains = null;
        cMCodes = null;
        cdnHeaders = null;
        cdnCost = 0L;
        cdnIp = null;
        dPType = "skip";
        dnsIps = null;
        reqHost = null;
        reqPath = null;
        reqProto = null;
        dns = 0L;
        connect = 0L;
        tlsConnect = 0L;
        reuseConn = false;
        latency = 0L;
        receive = 0L;
        sendTime = 0L;
        waitTime = 0L;
        wSource = 0L;
        aWSource = false;
        wResult = 0L;
        aWResult = false;
        cResult = 0L;
        decode = 0L;
        transform = 0L;
        ts = 0L;
        total = 0L;
        pageType = null;
        onETBReady = 0;
        isLoaded = false;
        sourceList = null;
        webImageInfo = null;
        isFailed = false;
        rewriteFailed = false;
        orderIndex = -1;
        errorDetail = null;
        isCanceled = false;
        isTimeout = false;
        supportLocalWatermark = false;
        loadException = null;
        extraProps = null;
        bitmapCount = 0;
        bitmapIndex = 0;
        hasFallback = false;
        diskTime = 0L;
        errorCode = 0;
        errorMsg = null;
        decodeMsg = null;
        decodeException = null;
        bizId = 0L;
        businessType = null;
        ignoreComponent = false;
        oldQuality = 0;
        expQuality = 0;
        thumbWidth = 0;
        modelRewritten = false;
        bitmapTarget = false;
        emptyUrl = false;
        emptyUrlStack = null;
        pdicFailedMsg = null;
        pdicFailedCode = 0;
        cdnCacheStatus = null;
        finishedCdnIp = null;
        remoteAddress = null;
        connectException = null;
        callException = null;
        responseCode = 0;
        resourceSize = 0L;
        densityLevel = 0;
        densityDpi = 0;
        uniqueGifDecoder = false;
        ipStack = 0;
        thumbnailResult = null;
        cdnWatermark = false;
        relationCacheUrl = null;
        tryRelationCache = false;
        hitRelationCache = false;
        h3Url = null;
        // Offered only after every reset, so no thread can obtain a half-cleared record.
        synchronized (pool) {
            pool.offer(this);
        }
    }

    /**
     * Starts with a comma so it can be appended to another log message. loadInfo holds the notes
     * gathered during the load.
     */
    public String traceInfo() {
        return String.format(", loadId:%s, %s", loadId, loadInfo.toString());
    }

    /**
     * With detail false, the output also carries output and decoded sizes, plus the network count
     * and codes when hasNetTime is set. With detail true, it stops after urlInfo and rewriteUrl.
     */
    public String describe(boolean detail) {
        String describe = String.format("%s, url:%s", urlInfo.toString(), rewriteUrl);
        if (!detail) {
            describe += String.format(", ow:%s, oh:%s, dw:%s, dh:%s", outWidth, outHeight, dWidth, dHeight);
            if (hasNetTime) {
                describe += String.format(", netTime:%s, cdnCodes:%s", netTimes, cMCodes);
            }
        }
        return describe;
    }

    /**
     * 由pageSN、extraId和cacheSuffix以"-"拼接而成，结果会被缓存。
     */
    public String getTag() {
        // The cached tag is returned even if pageSN, extraId or cacheSuffix changed after the
        // first call. Only recycle clears it.
        if (tagCache != null) {
            return tagCache;
        }
        // Parts are joined with "-" only when present. pageSN "p1", extraId 7 and cacheSuffix "s"
        // give "p1-7-s". An empty pageSN with extraId 7 gives "7". An extraId of 0 or less is
        // skipped.
        if (!TextUtils.isEmpty(pageSN)) {
            tagCache = pageSN;
        }
        if (extraId > 0) {
            if (tagCache == null || tagCache.length() <= 0) {
                tagCache = String.valueOf(extraId);
            } else {
                tagCache +=  "-" + extraId;
            }
        }
        if (!TextUtils.isEmpty(cacheSuffix)) {
            if (tagCache == null || tagCache.length() <= 0) {
                tagCache = cacheSuffix;
            } else {
                tagCache += "-" + cacheSuffix;
            }
        }
        // When all three parts are absent, tagCache stays null. Null is returned and the work
        // repeats on the next call.
        return tagCache;
    }

    /**
     * An unset bConfig prints as "empty" instead of calling name() on null.
     */
    public String pixelLimitMessage() {
        return "reach pixel count limit, loadId:" + loadId + ", bitmapW:" + dWidth + ", bitmapH:" + dHeight
                + ", outW:" + outWidth + ", outH:" + outHeight + ", originW:" + oWidth + ", originH:" + oHeight
                + ", sampleSize:" + sSize + ", Bitmap.Config:" + (bConfig == null ? "empty" : bConfig.name())
                + ", transformId:" + tId;
    }

    /**
     * 只解析imageMogr2的quality和thumbnail参数，其他参数视为改写失败并返回null。
     */
    public WebImageInfo getWebImageInfo() {
        // Memoized. A parsed result is kept until recycle, and later changes to rewriteUrl do not
        // update it.
        if (webImageInfo != null) {
            return webImageInfo;
        }
        if (rewriteFailed || !allowRewrite) {
            return null;
        }
        String imageUrlWithoutQuery;
        // Defaults used when the query is empty or leaves a key out: no size limit and quality
        // 100.
        int maxContentLength = Integer.MAX_VALUE;
        int quality = 100;
        try {
            URL url = new URL(rewriteUrl);
            String query = url.getQuery();
            if (!TextUtils.isEmpty(query)) {
                // A query that does not start with the expected prefix marks the rewrite failed,
                // so later calls return null at once.
                if (!query.startsWith("imageMogr2")) {
                    rewriteFailed = true;
                    return null;
                }
                // 去掉格式转换之类的pdic/decver/webp等特殊参数
                query = query
                        .replace("/format/pdic/decver/4", "")
                        .replace("/format/webp", "")
                        .replace("9999%3E", "");
                // After the fixed fragments are stripped, the query splits on "/" into the prefix
                // followed by key/value pairs. For example, "imageMogr2/quality/80/thumbnail/300x"
                // splits into five parts, and the loop reads quality 80 and thumbnail 300, with
                // the trailing "x" dropped.
                String[] splits = query.split("/");
                if (splits.length > 1) {
                    // Index 0 is the prefix, so pairs start at 1 and step by 2. A key without a
                    // value reads past the array end. That exception, like a non-numeric value, is
                    // caught below as a failed rewrite.
                    for (int index = 1; index < splits.length; index += 2) {
                        String key = splits[index];
                        String value = splits[index + 1];
                        if ("quality".equals(key)) {
                            quality = Integer.parseInt(value);
                        } else if ("thumbnail".equals(key) && value.endsWith("x")) {
                            maxContentLength = Integer.parseInt(value.substring(0, value.length() - 1));
                        } else {
                            rewriteFailed = true;
                            return null;
                        }
                    }
                }
            }
            // The stored address is host plus path, with scheme, port and query left out.
            imageUrlWithoutQuery = url.getHost() + url.getPath();
            return webImageInfo = new WebImageInfo(rewriteUrl, imageUrlWithoutQuery, maxContentLength, quality);
        } catch (Exception exception) {
            Logger2.e("Image.BusinessOptions", "getWebImageRequestInfo throw:%s, rewriteUrl:%s", exception.toString(), rewriteUrl);
            rewriteFailed = true;
        }
        return null;
    }

    @Override
    public String toString() {
        // Fields are grouped onto lines: stage timings, network, sizes, cache and disk, flags,
        // then originUrl, rewriteUrl and cacheFilePath last.
        return "{loadId:" + loadId
                + ", pageSN:" + pageSN
                + ", total:" + total
                + ", resource:" + resource
                + ", iFormat:" + iFormat
                + ", beginTimes:" + beginTimes
                + ", decode:" + decode
                + ", ts:" + ts
                + ", transform:" + transform

                + ", sLToBegin:" + sLToBegin
                + ", bToSReady:" + bToSReady
                + ", stdc:" + stdc
                + ", dCToLFailed:" + dCToLFailed
                + ", stds:" + stds

                + ",\nnetTimes:" + netTimes
                + ", requestDispatch:" + requestDispatch
                + ", loadData:" + loadData
                + ", fComponent:" + fComponent

                + ", cdnCost:" + cdnCost
                + ", cMCodes:" + cMCodes
                + ", aUDomains:" + aUDomains
                + ", dPType:" + dPType

                + ", reuseConn:" + reuseConn + ", dns:" + dns + ", connect:" + connect + ", tlsConnect:" + tlsConnect
                + ", latency:" + latency + ", receive:" + receive
                + ", netLR:" + netLR
                + ", dnsIps:" + dnsIps
                + ", wSource:" + wSource + ", aWSource:" + aWSource + ", wResult:" + wResult + ", aWResult:" + aWResult
                + ", cResult:" + cResult

                + ",\nvWidth:" + vWidth + ", vHeight:" + vHeight + ", outWidth:" + outWidth + ", outHeight:" + outHeight
                + ", decodeWidth:" + decodeWidth + ", decodeHeight:" + decodeHeight
                + ", oWidth:" + oWidth + ", oHeight:" + oHeight + ", sSize:" + sSize
                + ", bConfig:" + (bConfig == null ? "empty" : bConfig.name())
                + ", dWidth:" + dWidth + ", dHeight:" + dHeight + ", dBSize:" + dBSize

                + ",\ncombine:" + combine + ", bDCStrategy:" + bDCStrategy + ", rDCStrategy:" + rDCStrategy + ", dDType:" + dDType + ", cFSize:" + cFSize
                + ", isRLAndDecode:" + isRLAndDecode + ", rLAndDResult:" + rLAndDResult + ", isCDCache:" + isCDCache

                + ", fCount:" + fCount + ", disk:" + disk + ", dFOpen:" + dFOpen + ", diskGet:" + diskGet + ", fDTimes:" + fDTimes
                + ",\ndOnly:" + dOnly + ", supportLocalWatermark:" + supportLocalWatermark + ", tId:" + tId + ", disableDownSampler:" + disableDownSampler
                + ", createType:" + createType + ", onETBReady:" + onETBReady

                + ",\noriginUrl:" + originUrl + ",\nrewriteUrl:" + rewriteUrl + ",\ncacheFilePath:" + cacheFilePath + '}';
    }

    /**
     * Plain holder for the timings and endpoint of one network call. sourceList holds a list of
     * them, and recycle drops that list.
     */
    public static class NetTimes {
        public String ipAddress;
        public long dnsTime;
        public long connectTime;
        public long tlsTime;
        public long sendTimeMs;
        public long receiveTime;
        public String domain;
        public String protocol;
        public long latencyTime;
        public long callTime;
        public int code;
        public String lastRemoteIp;
    }
}
