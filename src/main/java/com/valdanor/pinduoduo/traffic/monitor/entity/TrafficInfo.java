/*
 * Holds an immutable snapshot of network traffic: received and sent byte counts, network type,
 * foreground flag, timestamp, collection interval and an Event. Instances are built only through
 * the nested Builder, whose fields mirror this class one to one. newBuilder copies a snapshot back
 * into a Builder, and toString renders byte counts as kilobytes.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TrafficInfo implements Serializable{
    /**
     * Raw byte counts; getTotal and toString derive all totals and kilobyte figures from these
     * two.
     */
    private long trafficRxConsumeBytes;
    private long trafficTxConsumeBytes;
    private int netWorkType;
    private boolean isForeGround;
    private long timeStamp;
    private long collectInterval;
    private Event event;

    /**
     * Private, so the Builder is the only way to create an instance; it copies all seven fields.
     */
    private TrafficInfo(Builder builder){
        this.trafficRxConsumeBytes = builder.trafficRxConsumeBytes;
        this.trafficTxConsumeBytes = builder.trafficTxConsumeBytes;
        this.netWorkType = builder.netWorkType;
        this.isForeGround = builder.isForeGround;
        this.timeStamp = builder.timeStamp;
        this.collectInterval = builder.collectInterval;

        this.event = builder.event;

    }

    /**
     * Starts a Builder preloaded with this object's values; the Event reference is shared with it,
     * not copied.
     */
    public Builder newBuilder(){
        return new Builder(this);
    }

    public long getTrafficRxConsumeBytes(){
        return trafficRxConsumeBytes;
    }

    public long getTrafficTxConsumeBytes() {
        return trafficTxConsumeBytes;
    }

    public int getNetWorkType() {
        return netWorkType;
    }

    public boolean isForeGround() {
        return isForeGround;
    }

    /**
     * Sum of received and sent bytes, e.g. 1024 received plus 512 sent gives 1536.
     */
    public long getTotal(){
        return trafficRxConsumeBytes + trafficTxConsumeBytes;
    }

    public Event getEvent() {
        return event;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getCollectInterval() {
        return collectInterval;
    }

    /**
     * Mirrors every field of TrafficInfo so that values can be carried into and out of a snapshot.
     */
    public static class Builder{
        private long trafficRxConsumeBytes;
        private long trafficTxConsumeBytes;
        private int netWorkType;
        private boolean isForeGround;
        private long timeStamp;
        private long collectInterval;
        private Event event;

        public Builder() {
        }

        /**
         * Private copy constructor used only by newBuilder; copying field by field keeps the
         * Builder in step with the snapshot.
         */
        private Builder(TrafficInfo trafficInfo) {
            this.trafficRxConsumeBytes = trafficInfo.trafficRxConsumeBytes;
            this.trafficTxConsumeBytes = trafficInfo.trafficTxConsumeBytes;
            this.netWorkType = trafficInfo.netWorkType;
            this.isForeGround = trafficInfo.isForeGround;
            this.timeStamp = trafficInfo.timeStamp;
            this.collectInterval = trafficInfo.collectInterval;

            this.event = trafficInfo.event;
        }

    }

    @Override
    public String toString(){
        // One decimal place after dividing by 1024, so 1536 bytes prints as 1.5kb and 0 prints as
        // 0.0kb.
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");

        StringBuilder sb = new StringBuilder();
        // A null event prints as null instead of throwing; otherwise the event's eventInfo field
        // is shown.
        sb.append("TrafficInfo{").append("\n ")
                .append("trafficRxConsumeBytes = ").append(decimalFormat.format(trafficRxConsumeBytes / 1024.0)).append("kb").append("\n ")
                .append("trafficTxConsumeBytes = ").append(decimalFormat.format(trafficTxConsumeBytes / 1024.0)).append("kb").append("\n ")
                .append("total =  ").append(decimalFormat.format(getTotal() / 1024.0)).append("kb").append("\n ")
                .append("networkType = ").append(netWorkType).append("\n ")
                .append("isForeground = ").append(isForeGround).append("\n ")
                .append("timeStamp=").append(timeStamp).append("\n ")
                .append("event=").append(event == null ? null : event.eventInfo).append("\n ")
                .append("collectInterval = ").append(collectInterval).append("\n")
                .append("}");

        return sb.toString();
    }
}
