/*
 * Copies CDN request monitoring data from a CdnMonitorParams into an ImageLoadRecord. Aggregate
 * values come directly from the params. Per-connection details come from the last entry of the
 * request-metrics list. Every non-null entry also becomes an ImageLoadRecord.NetTimes in a fresh
 * sourceList. A missing piece stops the copy early, so fields not reached keep whatever values the
 * record already had.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MonitorInfoCopier {

    public static void copyMonitorInfo(CdnMonitorParams monitorParams, ImageLoadRecord imageLoadRecord) {
        // If either argument is null, nothing in the record is written.
        if (monitorParams == null || imageLoadRecord == null) {
            return;
        }
        imageLoadRecord.netTimes = monitorParams.getRequestCounter();
        imageLoadRecord.netStage = monitorParams.getNetLibrary();
        imageLoadRecord.aUDomains = monitorParams.getDomains();
        imageLoadRecord.cMCodes = monitorParams.getRetryCounts();
        imageLoadRecord.reqPath = monitorParams.getFinishedUrl();
        imageLoadRecord.finishedCdnIp = monitorParams.getFinishedCdnIp();
        List<CdnRequestMetrics> requestMetricsList = monitorParams.getRequestMetrics();
        // With no metrics list, only the six aggregate fields above are updated.
        if (requestMetricsList == null) {
            return;
        }
        // The last element describes the final attempt, so its values fill the record's top-level
        // connection fields.
        CdnRequestMetrics lastRequestMetrics =
                SafeCollections.get(requestMetricsList, SafeCollections.size(requestMetricsList) - 1);
        // A null last entry also skips building sourceList, even if earlier entries are non-null.
        if (lastRequestMetrics == null) {
            return;
        }
        // Handle last request.
        imageLoadRecord.cdnIp = lastRequestMetrics.getLastRemoteIp();
        imageLoadRecord.dnsIps = lastRequestMetrics.getDnsIpsText();
        imageLoadRecord.reqProto = lastRequestMetrics.getProtocol();
        imageLoadRecord.connectException = lastRequestMetrics.getConnectException();
        imageLoadRecord.callException = lastRequestMetrics.getCallException();
        imageLoadRecord.dns = lastRequestMetrics.getDnsTime();
        imageLoadRecord.connect = lastRequestMetrics.getConnectTime();
        imageLoadRecord.tlsConnect = lastRequestMetrics.getSecureConnectTime();
        imageLoadRecord.reuseConn = lastRequestMetrics.isReuseConn();
        imageLoadRecord.latency = lastRequestMetrics.getLatencyTime();
        imageLoadRecord.remoteAddress = lastRequestMetrics.getRemoteIp();
        imageLoadRecord.receive = lastRequestMetrics.getReceiveTime();
        imageLoadRecord.responseCode = lastRequestMetrics.getCode();
        imageLoadRecord.resourceSize = lastRequestMetrics.getSize();
        imageLoadRecord.cdnCost = lastRequestMetrics.getResponseTime();
        // Handle net request list.
        List<ImageLoadRecord.NetTimes> sourceList = new ArrayList<>();
        // Walks the list in order and skips null entries, so sourceList can be shorter than the
        // metrics list. For example, [a, null, c] yields two NetTimes built from a and c, while
        // the top-level fields above come from c.
        Iterator iterator = SafeCollections.iterator(requestMetricsList);
        while (iterator.hasNext()) {
            CdnRequestMetrics metrics = (CdnRequestMetrics) iterator.next();
            if (metrics == null) {
                continue;
            }
            ImageLoadRecord.NetTimes netTimes = new ImageLoadRecord.NetTimes();
            netTimes.ipAddress = metrics.getRemoteIp();
            netTimes.dnsTime = metrics.getDnsTime();
            netTimes.connectTime = metrics.getConnectTime();
            netTimes.latencyTime = metrics.getLatencyTime();
            netTimes.callTime = metrics.getCallTime();
            netTimes.code = metrics.getCode();
            netTimes.protocol = metrics.getProtocol();
            netTimes.lastRemoteIp = metrics.getLastRemoteIp();
            sourceList.add(netTimes);
        }
        // Replaces any previous list instead of appending to it.
        imageLoadRecord.sourceList = sourceList;
    }

}
