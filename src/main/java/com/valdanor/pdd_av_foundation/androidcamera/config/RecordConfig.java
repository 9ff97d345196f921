/*
 * Maps encoder setups to bitrates using two parallel lists loaded by Gson: the entry at index i of
 * configKey names the setup whose bitrate sits at index i of bitrate.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class RecordConfig {
    @SerializedName("configKey")
    private List<String> configKey = new ArrayList<>();


    @SerializedName("bitrate")
    private List<Integer> bitrate = new ArrayList<>();

    /**
     * Builds the key from the three flags; for example false, true, true gives hw_1080p_h265.
     * Returns the bitrate at that key's first index, or 0 when either list is null or empty, the
     * sizes differ, or the key is absent.
     */
    public int getBitrate(boolean isSoftH264, boolean is1080P, boolean isH265) {
        if (configKey == null || SafeCollections.size(configKey) == 0 || bitrate == null || SafeCollections.size(bitrate) == 0 || SafeCollections.size(configKey) != SafeCollections.size(bitrate)) {
            return 0;
        }

        StringBuilder builder = new StringBuilder();
        if (isSoftH264) {
            builder.append("soft_");
        } else {
            builder.append("hw_");
        }

        if (is1080P) {
            builder.append("1080p_");
        } else {
            builder.append("720p_");
        }

        if (isH265) {
            builder.append("h265");
        } else {
            builder.append("h264");
        }

        String configKey = builder.toString();
        int index = this.configKey.indexOf(configKey);
        if (index < 0 || index >= SafeCollections.size(this.configKey)) {
            return 0;
        }

        return NullUnboxGuard.unboxInteger(SafeCollections.get(this.bitrate, index));
    }

}
