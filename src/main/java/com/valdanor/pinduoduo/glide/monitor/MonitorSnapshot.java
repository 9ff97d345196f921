package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.model.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Copies selected fields out of a b_2 at one moment. Later changes to the options do not show up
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
     * Returns null for null options, so callers must check for it.
     */
    public static MonitorSnapshot fromOptions(b_2 options) {
        if (options == null) {
            return null;
        }
        final MonitorSnapshot snapshot = new MonitorSnapshot();
        snapshot.loadId = options.e;
        snapshot.resource = options.ab;
        // netTimes and cdnMonitorCodes are copied only when the resource matches "internet". For
        // any other resource they stay 0 and null.
        if (SafeCollections.isSame("internet", snapshot.resource)) {
            snapshot.netTimes = options.ay;
            snapshot.cdnMonitorCodes = options.aC;
        }
        snapshot.loadData = options.aw;
        snapshot.imageFormat = options.ad;
        snapshot.diskIo = options.ap;
        snapshot.cacheFilePath = options.aa;
        snapshot.decode = options.aY;
        snapshot.threadSwitch = options.ba;
        snapshot.total = options.bb;
        snapshot.combined = options.m;
        snapshot.originUrl = options.A;
        snapshot.rewriteUrl = options.B;
        return snapshot;
    }

    /**
     * imageFormat, netTimes and cdnMonitorCodes are left out of this text even though they are
     * captured.
     */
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
