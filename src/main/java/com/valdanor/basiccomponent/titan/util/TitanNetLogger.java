package com.valdanor.basiccomponent.titan.util;

/**
 * Holds the net log that long-link events are recorded in; none is set by default, and then
 * nothing is recorded.
 */
public class TitanNetLogger {
    private static final TitanNetLogger INSTANCE = new TitanNetLogger();
    private volatile ITitanNetLog netLog;

    public interface ITitanNetLog {
        void recordTitanConnect();

        void recordTitanConnectInfo(long dnsTime, long tcpTime, String url);

        void recordTitanPing(long traffic);

        void recordTitanPush(String scene, long traffic);

        void recordTitanInnerInfo(String url, long sendSize, long recvSize, long totalTime);

        void recordTitanApiInfo(String url, long sendSize, long recvSize, long totalTime, String reportCode);
    }

    public static TitanNetLogger getInstance() {
        return INSTANCE;
    }

    public void setITitanNetLog(ITitanNetLog netLog) {
        this.netLog = netLog;
    }

    public ITitanNetLog getITitanNetLog() {
        return netLog;
    }
}
