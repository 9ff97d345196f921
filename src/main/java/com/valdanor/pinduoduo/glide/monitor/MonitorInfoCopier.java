package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.model.b_2;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MonitorInfoCopier {

    /**
     * Fills the load record from the CDN monitor params. A null on either side leaves the record
     * untouched.
     */
    public static void copyMonitorInfo(CdnMonitorParams monitorParams, b_2 imageLoadRecord) {
        if (monitorParams == null || imageLoadRecord == null) {
            return;
        }
        imageLoadRecord.ay = monitorParams.getRequestCounter();
        imageLoadRecord.az = monitorParams.getNetLibrary();
        imageLoadRecord.aB = monitorParams.getDomains();
        imageLoadRecord.aC = monitorParams.getRetryCounts();
        imageLoadRecord.aD = monitorParams.getFinishedUrl();
        imageLoadRecord.aE = monitorParams.getFinishedCdnIp();
        List<CdnRequestMetrics> requestMetricsList = monitorParams.getRequestMetrics();
        // Without a metrics list only the summary fields above are set. The per-request fields
        // keep whatever they held before.
        if (requestMetricsList == null) {
            return;
        }
        // The entry at size minus one is the latest attempt, and it supplies the single-value
        // fields below.
        CdnRequestMetrics lastRequestMetrics =
                SafeCollections.get(requestMetricsList, SafeCollections.size(requestMetricsList) - 1);
        if (lastRequestMetrics == null) {
            return;
        }
        // Handle last request.
        imageLoadRecord.aF = lastRequestMetrics.getLastRemoteIp();
        imageLoadRecord.aH = lastRequestMetrics.getDnsIpsText();
        imageLoadRecord.aI = lastRequestMetrics.getProtocol();
        imageLoadRecord.aJ = lastRequestMetrics.getConnectException();
        imageLoadRecord.aK = lastRequestMetrics.getCallException();
        imageLoadRecord.aL = lastRequestMetrics.getDnsTime();
        imageLoadRecord.aM = lastRequestMetrics.getConnectTime();
        imageLoadRecord.aN = lastRequestMetrics.getSecureConnectTime();
        imageLoadRecord.aO = lastRequestMetrics.isReuseConn();
        imageLoadRecord.aP = lastRequestMetrics.getLatencyTime();
        imageLoadRecord.aQ = lastRequestMetrics.getRemoteAddress();
        imageLoadRecord.aR = lastRequestMetrics.getReceiveTime();
        imageLoadRecord.aS = lastRequestMetrics.getCode();
        imageLoadRecord.au = lastRequestMetrics.getSize();
        imageLoadRecord.av = lastRequestMetrics.getResponseTime();
        // Handle net request list.
        List<b_2.a_2> sourceList = new ArrayList<>();
        // Adds one entry per non-null attempt, in list order. Null entries are skipped, so this
        // list can be shorter than the metrics list.
        Iterator iterator = SafeCollections.iterator(requestMetricsList);
        while (iterator.hasNext()) {
            CdnRequestMetrics metrics = (CdnRequestMetrics) iterator.next();
            if (metrics == null) {
                continue;
            }
            b_2.a_2 netTimes = new b_2.a_2();
            netTimes.a = metrics.getRemoteIp();
            netTimes.b = metrics.getDnsTime();
            netTimes.c = metrics.getConnectTime();
            netTimes.d = metrics.getLatencyTime();
            netTimes.e = metrics.getCallTime();
            netTimes.f = metrics.getCode();
            netTimes.g = metrics.getProtocol();
            netTimes.h = metrics.getLastRemoteIp();
            sourceList.add(netTimes);
        }
        // Each call assigns a new list rather than appending to the old one.
        imageLoadRecord.bf = sourceList;
    }

}
