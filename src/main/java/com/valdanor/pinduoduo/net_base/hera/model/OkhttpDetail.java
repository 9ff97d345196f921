package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * Channel detail of a request sent by okhttp; the connection phases are kept in its item model.
 */
public class OkhttpDetail extends MultiActiveInfo {

    private final OkhttpItemModel itemModel = new OkhttpItemModel();

    public OkhttpItemModel getItemModel() {
        return itemModel;
    }

    /**
     * Phase timings of one okhttp call, filled by DetailEventListener.
     */
    public static class OkhttpItemModel {
        public long tcpEndTime;
        public long tcpStartTime;
        public long transferEndTime;
        public long transferStartTime;
        public int dnsType;
        public String ip;
        public long recvSize;
        public long sendSize;
        public String ipType;
        public String lastConnId;
        public String firstConnId;
        public String ipv6;
        public long index;
        public long dnsStartTime;
        public long dnsEndTime;
        public long tlsStartTime;
        public long tlsEndTime;
        public long requestHeadersStart;
        public long requestHeadersEnd;
        public long requestBodyStart;
        public long requestBodyEnd;
        public long requestBodySize;
        public long responseHeadersStart;
        public long responseHeadersEnd;
        public long responseBodyStart;
        public long responseBodyEnd;
        public long responseBodySize;
        public long connectStart;
        public String networkType;
        public String networkTypeUniqueMark;
        public String isIP;
        public long connectFailedTime;
        public long connectEnd;
    }
}
