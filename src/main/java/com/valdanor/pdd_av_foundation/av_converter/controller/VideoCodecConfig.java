/*
 * Resolves the video encoder settings for one configuration key and holds the fields shared by the
 * hardware and software variants. getDynamicConfig reads a JSON string from the configuration
 * service. getSpecConfig parses its "default" section and may overlay a section keyed by device
 * brand or model. replaceDefaultConfig copies the overlay into the default. The merged
 * VideoCodecTopConfig then builds either a VideoSWCodecConfig or a VideoHWCodecConfig, and any
 * failure ends in a VideoHWCodecConfig with its field defaults.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCodecConfig {

    private static final String TAG = "VideoCodecConfig";

    private static final String DEFAULT_MODEL = "default";

    @SerializedName("codec_level")
    private int codecLevel;

    @SerializedName("convert_width")
    private int convertWidth;

    @SerializedName("convert_height")
    private int convertHeight;

    /**
     * Stays 25 when the chosen JSON section has no frame_rate key, and in the fallback object made
     * with new.
     */
    @SerializedName("frame_rate")
    private int frameRate = 25;

    public int getCodecLevel() {
        return codecLevel;
    }

    public void setCodecLevel(int codecLevel) {
        this.codecLevel = codecLevel;
    }

    public int getConvertWidth() {
        return convertWidth;
    }

    public void setConvertWidth(int convertWidth) {
        this.convertWidth = convertWidth;
    }

    public int getConvertHeight() {
        return convertHeight;
    }

    public void setConvertHeight(int convertHeight) {
        this.convertHeight = convertHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Never returns null, because a null from getSpecConfig becomes a default VideoHWCodecConfig.
     * For extraCodecConfig "x" the key read is "codec.x", and a missing key yields "" and so the
     * fallback.
     */
    public static final VideoCodecConfig getDynamicConfig(String extraCodecConfig) {
        VideoCodecConfig defaultConfig = null;
        String jsonConfigString = ConfigServiceProxy.getInstance().getConfiguration("codec." + extraCodecConfig, "");
        Logger2.i(TAG, "real config string is " + jsonConfigString);
        defaultConfig = getSpecConfig(jsonConfigString);
        if (defaultConfig == null) {
            Logger2.w(TAG, "generate default config object");
            defaultConfig = new VideoHWCodecConfig();
        }
        return defaultConfig;
    }

    /**
     * Returns 0 here and in VideoHWCodecConfig, while VideoSWCodecConfig returns 1, so callers can
     * tell which encoder the resolved config targets.
     */
    public int getEncodeType() {
        return 0;
    }

    /**
     * Returns null for an empty string, for JSON without a "default" key, or when that section
     * parses to null. It also returns null when parsing or merging throws, since the catch below
     * only logs.
     */
    private static VideoCodecConfig getSpecConfig(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            VideoCodecTopConfig liveConfig;
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has(DEFAULT_MODEL)) {
                    String configJson = jsonObject.getString(DEFAULT_MODEL);
                    Logger2.i(TAG, "default key json : " + configJson);
                    liveConfig = JSONFormatUtils.fromJson(configJson,
                            VideoCodecTopConfig.class);
                } else {
                    liveConfig = null;
                }
                if (liveConfig == null) {
                    return null;
                }
                VideoCodecTopConfig modelConfig = null;
                // The brand is lowercased before the lookup, but the model key below must match
                // Build.MODEL exactly.
                if (jsonObject.has(android.os.Build.BRAND.toLowerCase())) {
                    String configJson = jsonObject.getString(android.os.Build.BRAND.toLowerCase());
                    modelConfig = JSONFormatUtils.fromJson(configJson,
                            VideoCodecTopConfig.class);
                    Logger2.i(TAG, "brand:%s ,key json:%s", android.os.Build.BRAND.toLowerCase(),
                            configJson);
                }
                VideoCodecTopConfig realModeConfig = null;
                if (jsonObject.has(android.os.Build.MODEL)) {
                    String configJson = jsonObject.getString(android.os.Build.MODEL);
                    realModeConfig = JSONFormatUtils.fromJson(configJson,
                            VideoCodecTopConfig.class);
                    Logger2.i(TAG, "model:%s ,key json:%s", android.os.Build.MODEL, configJson);
                }
                // At most one overlay is merged, and a model section wins over a brand section.
                if (realModeConfig != null) {
                    replaceDefaultConfig(liveConfig, realModeConfig);
                } else if (modelConfig != null) {
                    replaceDefaultConfig(liveConfig, modelConfig);
                }
                Logger2.i(TAG, "final livePushConfig:" + liveConfig.getChosenConfig());
                return liveConfig.getChosenConfigInstance();
            } catch (Exception e) {
                Logger2.w(TAG, "parse jsonString config error");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Merges one encoder section of realModeConfig into liveConfig in place, replacing only keys
     * the default already has. For example, a default hw section
     * {"bit_rate":2000000,"i_frame_interval":10} merged with {"bit_rate":3000000,"foo":1} becomes
     * {"bit_rate":3000000,"i_frame_interval":10}.
     */
    private static void replaceDefaultConfig(VideoCodecTopConfig liveConfig,
            VideoCodecTopConfig realModeConfig) throws JSONException {
        // Copying the encode type first makes liveConfig later pick the same section that is
        // merged here.
        liveConfig.setEncodeType(realModeConfig.getEncodeType());
        JsonObject usefulObject, defaultObject;
        boolean useSw264 = realModeConfig.isUseSW264Encode();
        Logger2.i(TAG, "replaceDefaultConfig use sw h264: " + useSw264);
        // If the override has no such section, iterating it throws, getSpecConfig catches the
        // exception and the hardware defaults are used.
        if (useSw264) {
            usefulObject = realModeConfig.getSoftH264EncodeConfig();
            defaultObject = liveConfig.getSoftH264EncodeConfig();
        } else {
            usefulObject = realModeConfig.getHwH264EncodeConfig();
            defaultObject = liveConfig.getHwH264EncodeConfig();
        }
        for (Map.Entry<String, JsonElement> entry : usefulObject.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && defaultObject.has(entry.getKey())) {
                defaultObject.add(entry.getKey(), entry.getValue());
                Logger2.i(TAG, "replaceDefaultConfig change key:" + entry.getKey() + " to value:"
                        + entry.getValue());
            }
        }
    }
}
