/*
 * Captures a fixed subset of an ImageLoadRecord's fields into its own fields, for a compact,
 * readable summary of one load. fromOptions is the way it is built here: it copies the values
 * once, and toString prints most of them.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Copies selected fields out of a ImageLoadRecord at one moment. Later changes to the options do not show up
 * here.
 */
public class MonitorSnapshot {
    private long loadId;
    private boolean combined = false;
    private long total;
    private String resource;
    private long diskIo;
    private long loadData;
    private String imageFormat;
    private long decode;
    private long threadSwitch;
    private String originUrl;
    private String rewriteUrl;
    private String cacheFilePath;
    private String cdnMonitorCodes;
    private int netTimes;

    /**
     * Returns null for a null record rather than an empty snapshot, so callers must check the
     * result before using it.
     */
    public static MonitorSnapshot fromOptions(ImageLoadRecord options) {
        if (options == null) {
            return null;
        }
        final MonitorSnapshot snapshot = new MonitorSnapshot();
        snapshot.loadId = options.loadId;
        snapshot.resource = options.resource;
        // Network count and CDN codes are copied only when the resource matches "internet" by
        // SafeCollections.isSame; otherwise they keep their defaults of 0 and null.
        if (SafeCollections.isSame("internet", snapshot.resource)) {
            snapshot.netTimes = options.netTimes;
            snapshot.cdnMonitorCodes = options.cMCodes;
        }
        snapshot.loadData = options.loadData;
        snapshot.imageFormat = options.iFormat;
        snapshot.diskIo = options.disk;
        snapshot.cacheFilePath = options.cacheFilePath;
        snapshot.decode = options.decode;
        snapshot.threadSwitch = options.ts;
        snapshot.total = options.total;
        snapshot.combined = options.combine;
        snapshot.originUrl = options.originUrl;
        snapshot.rewriteUrl = options.rewriteUrl;
        return snapshot;
    }

    @Override
    public String toString() {
        return "{"
                + "loadId:" + loadId + ", "
                + "total:" + total + ", "
                + "resource:" + resource + ",\n"
                + "combine:" + combined + ", "
                + "disk:" + diskIo + ", "
                + "loadData:" + loadData + ", "
                + "decode:" + decode + ", "
                + "ts:" + threadSwitch + ",\n"
                + "originUrl:" + originUrl
                + ", url:" + rewriteUrl + ",\n"
                + "cacheFilePath:" + cacheFilePath
                + "}";
    }
}
