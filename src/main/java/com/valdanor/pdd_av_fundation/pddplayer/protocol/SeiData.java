/*
 * Holds values decoded from an SEI payload: messages, timing, source, bitrate, network status and
 * a business message. Both static methods turn raw bytes into a String, log it at debug level and
 * pass it with SeiData.class to w.a().a. One returns that result; the other returns only its
 * business message as text.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.w;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.f;

import java.util.List;

public class SeiData {
    private static final String TAG = "SeiData";
    @SerializedName("message")
    private List<JsonObject> messageList;
    private long ntpTime;
    private long sendDelay;
    private String source;
    private long bitrate;
    private int netStatus = -1;
    @SerializedName("businessMessage")
    private JsonObject bizMsg;

    public long getServerTime(){
        return ntpTime;
    }

    public void setServerTime(long ntpTime){
        this.ntpTime = ntpTime;
    }

    public long getLocalLastSendDelay(){
        return sendDelay;
    }

    public void setLocalLastSendDelay(long sendDelay){
        this.sendDelay = sendDelay;
    }

    public String getSource() {
        return source;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public List<JsonObject> getMessageList() {
        return messageList;
    }

    /**
     * True only for a non-null list on which f.a gives a positive value.
     */
    public boolean hasSeiMessage(){
        return messageList!= null && f.a(messageList)>0;
    }

    public JsonObject getBizMsg() {
        return bizMsg;
    }

    /**
     * Null bytes or an empty decoded string give null; otherwise the result of w.a().a comes back
     * as is and may itself be null. new String(byte[]) decodes with the platform default charset.
     */
    public static SeiData parseSeiData(byte[] rawData){
        String seiString = null;
        if (rawData != null){
            seiString = new String(rawData);
            if(!TextUtils.isEmpty(seiString)){
                PlayerLogger.d(TAG, "", "sei_data is " + seiString);
                return w.a().a(seiString, SeiData.class);
            }
        }
        return null;
    }

    /**
     * Also returns null when that result or its bizMsg is null; otherwise JsonObject.toString
     * renders the business message as JSON text.
     */
    public static String parseSeiBizMsg(byte[] rawData){
        String seiString = null;
        if (rawData != null){
            seiString = new String(rawData);
            if(!TextUtils.isEmpty(seiString)){
                PlayerLogger.d(TAG, "", "sei_data is " + seiString);
                SeiData seiData = w.a().a(seiString, SeiData.class);
                if (seiData != null && seiData.getBizMsg() != null){
                    return seiData.getBizMsg().toString();
                }
            }
        }
        return null;
    }
}
