/*
 * Collects timing and outcome data for one video compression run and sends it as a single tracking
 * event. The overall start time is taken when the object is built, so a reporter should be created
 * when the run begins. Each on...Start call stores a timestamp in a field that the matching
 * on...End call overwrites with the elapsed time, so each pair must be called in that order.
 * Setters fill in the error code, source details, business id and flags, and report(int) reads all
 * of them once at the end.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pdd_av_foundation.av_converter.audio.PDDAudioMakerParam;
import com.valdanor.pdd_av_foundation.av_converter.model.VideoCodecInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class VideoCompressReporter {

    private static final String TAG = "VideoCompressReporter";

    private VideoCodecInfo sourceInfo;
    private String businessId;
    private int success;
    private int errorCode;
    /**
     * Stays 1 unless a run that returns its input unchanged sets it to 0.
     */
    private int needTranscode = 1;
    private int encodeMode = 0;
    private long transcodeTime;
    private long videoMakeTime;
    private long audioMakeTime;
    private long startTime = System.currentTimeMillis();
    private long muxerStartTime;
    private boolean hasAudioParam;
    private PDDAudioMakerParam audioParam;
    private boolean useNewMuxer;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSourceInfo(VideoCodecInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /**
     * A null param is replaced by a default-built one, so audioParam is non-null from here on and
     * report will include the audio time and both volumes.
     */
    public void onAudioMakeStart(PDDAudioMakerParam audioParam) {
        audioMakeTime = System.currentTimeMillis();
        PLog.i(TAG, "Audio make before time is " + (audioMakeTime - startTime) );
        hasAudioParam = audioParam != null;
        if (!hasAudioParam) {
            this.audioParam = PDDAudioMakerParam.newBuilder().build();
        } else {
            this.audioParam = audioParam;
        }
    }

    public void onVideoMakeStart() {
        videoMakeTime = System.currentTimeMillis();
        PLog.i(TAG, "Video Make Start");
    }

    /**
     * Before onVideoMakeStart this field is 0, so calling end first would store the current epoch
     * time instead of a duration.
     */
    public void onVideoMakeEnd() {
        videoMakeTime = System.currentTimeMillis() - videoMakeTime;
        PLog.i(TAG, "Video Make End " + videoMakeTime);
    }

    public void onAudioMakeEnd() {
        audioMakeTime = System.currentTimeMillis() - audioMakeTime;
        PLog.i(TAG, "Audio make end time is " + audioMakeTime);
    }

    public void setUseNewMuxer(boolean used) {
        this.useNewMuxer = used;
    }

    /**
     * success is expected as 1 or 0; numeric values go into the float map and text into the string
     * map, and the source details are merged in under a source_ prefix.
     */
    public void report(int success) {
        this.success = success;
        transcodeTime = System.currentTimeMillis() - startTime;
        PLog.i(TAG, " transcode time is " + transcodeTime);
        PLog.i(TAG, "transcode moov time is " + (System.currentTimeMillis() - muxerStartTime));

        Map<String, String> stringMap = new HashMap<>();
        Map<String, Float> floatData = new HashMap<>();

        SafeCollections.put(floatData, "success", (float)this.success);
        SafeCollections.put(floatData, "error_code", (float)this.errorCode);
        SafeCollections.put(floatData, "transcode_time", (float)this.transcodeTime);
        SafeCollections.put(floatData, "need_transcode", (float)this.needTranscode);
        SafeCollections.put(floatData, "video_make_time", (float)this.videoMakeTime);

        // Still null when onAudioMakeStart was never called, in which case the audio keys are left
        // out of the event.
        if (audioParam != null) {
            SafeCollections.put(floatData, "audio_make_time", (float)this.audioMakeTime);
            SafeCollections.put(floatData, "bgm_volume", audioParam.bgmVolume);
            SafeCollections.put(floatData, "video_volume", audioParam.videoVolume);
        }
        if (useNewMuxer) {
            SafeCollections.put(floatData, "is_use_new_muxer", 1f);
        }
        if (!TextUtils.isEmpty(businessId)) {
            SafeCollections.put(stringMap, "business_id", businessId);
        }

        if (sourceInfo != null) {
            stringMap.putAll(sourceInfo.toResolutionMap("source_"));
            floatData.putAll(sourceInfo.toDurationBitrateMap("source_"));
        }

        PLog.i(TAG, "Report Data is" + stringMap + " \nFloat Data is " + floatData);

        // Tracking errors are caught and logged, so the send itself does not throw out of report.
        try {
            EventTracker.getInstance().report(10064L, stringMap, floatData);
        } catch (Throwable t) {
            PLog.e(TAG, t);
        }
    }

    public void setNeedTranscode(int needTranscode) {
        this.needTranscode = needTranscode;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
