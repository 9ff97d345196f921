/*
 * Holds one abnormal-traffic monitoring rule: a name, a monitoring window in seconds, a traffic
 * amount in kilobytes, a report interval and a storage length limit. All values are set through
 * the constructor and can be replaced later through setters.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

public class AbnormalConfigInfo {
    private String abnormalName;
    private Long monitorTimeSec;
    private Long monitorTrafficKb;
    private Long reportInterval;
    private Long mmkvMaxLength;

    /**
     * Numbers are boxed Long, so null is accepted; a caller unboxing a null value gets a
     * NullPointerException.
     */
    public AbnormalConfigInfo(String abnormalName, Long monitorTimeSec, Long monitorTrafficKb, Long reportInterval, Long mmkvMaxLength) {
        this.abnormalName = abnormalName;
        this.monitorTimeSec = monitorTimeSec;
        this.monitorTrafficKb = monitorTrafficKb;
        this.reportInterval = reportInterval;
        this.mmkvMaxLength = mmkvMaxLength;
    }

    public String getAbnormalName() {
        return abnormalName;
    }

    public void setAbnormalName(String abnormalName) {
        this.abnormalName = abnormalName;
    }

    public Long getMonitorTimeSec() {
        return monitorTimeSec;
    }

    public void setMonitorTimeSec(Long monitorTimeSec) {
        this.monitorTimeSec = monitorTimeSec;
    }

    /**
     * Reads and writes the monitorTrafficKb field, despite the shorter accessor name.
     */
    public Long getMonitorKb() {
        return monitorTrafficKb;
    }

    public void setMonitorKb(Long monitorKb) {
        this.monitorTrafficKb = monitorKb;
    }

    public Long getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(Long reportInterval) {
        this.reportInterval = reportInterval;
    }

    public Long getMmkvMaxLength() {
        return mmkvMaxLength;
    }

    public void setMmkvMaxLength(Long mmkvMaxLength) {
        this.mmkvMaxLength = mmkvMaxLength;
    }

}
