/*
 * Describes a pusher's state taken from SEI data: timing, bitrate, network status, source, and
 * capture and effect settings. Apart from setGrayStrategy its fields have no setters.
 * buildOldSeiData fills five of them from a SeiData.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class SeiPusherInfoMessage extends SeiBaseMessage {
    private long ntpTime;
    private long sendDelay;
    private String source;
    private long bitrate;
    /**
     * netStatus and isActive start at -1, the other ints at 0 and the strings at null.
     */
    private int netStatus = -1;
    private int useNewBeauty;
    private int useFaceMask;
    private int videoReductionNoise;
    private int isActive = -1;
    private int captureDevicePosition;
    private int captureMaxISO;
    private int captureMinISO;
    private int captureCurrentISO;

    private String grayStrategy;

    private String effectInfo;

    /**
     * Copies ntpTime, sendDelay, bitrate, netStatus and source from seiData. Every other field
     * keeps its initial value, so isActive stays -1 and useNewBeauty and the ISO values stay 0. A
     * null seiData throws NullPointerException at the first getter call.
     */
    public static SeiPusherInfoMessage buildOldSeiData(SeiData seiData){
        SeiPusherInfoMessage pusherInfoMessage = new SeiPusherInfoMessage();
        pusherInfoMessage.ntpTime = seiData.getServerTime();
        pusherInfoMessage.sendDelay = seiData.getLocalLastSendDelay();
        pusherInfoMessage.bitrate = seiData.getBitrate();
        pusherInfoMessage.netStatus = seiData.getNetStatus();
        pusherInfoMessage.source = seiData.getSource();
        return pusherInfoMessage;
    }

    public int getCaptureDevicePosition() {
        return captureDevicePosition;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public String getSource() {
        return source;
    }

    public int getUseNewBeauty() {
        return useNewBeauty;
    }

    public int getUseFaceMask() {
        return useFaceMask;
    }

    /**
     * Returns the same ntpTime field as getNtpTime.
     */
    public long getServerTime(){
        return ntpTime;
    }
    public int getVideoReductionNoise(){return videoReductionNoise;}
    public long getLocalLastSendDelay(){
        return sendDelay;
    }
    public int getCaptureMaxISO() {
        return captureMaxISO;
    }

    public int getCaptureMinISO() {
        return captureMinISO;
    }

    public int getCaptureCurrentISO() {
        return captureCurrentISO;
    }

    public int getIsActive() {
        return isActive;
    }

    public String getGrayStrategy() {
        return grayStrategy;
    }

    public void setGrayStrategy(String grayStrategy) {
        this.grayStrategy = grayStrategy;
    }

    public String getEffectInfo() {
        return effectInfo;
    }
}
