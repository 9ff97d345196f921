package com.valdanor.pdd_av_foundation.av_converter.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A video's figures as the compress report sends them, under a key prefix.
 */
public class VideoCodecInfo {
    public float duration;
    public int bitrate;
    public String codecName;
    public String resolution;
    public float frameRate;

    public Map<String, String> toResolutionMap(String prefix) {
        Map<String, String> map = new HashMap<>();
        if (resolution != null) {
            map.put(prefix + "resolution", resolution);
        }
        if (codecName != null) {
            map.put(prefix + "codec_name", codecName);
        }
        return map;
    }

    public Map<String, Float> toDurationBitrateMap(String prefix) {
        Map<String, Float> map = new HashMap<>();
        map.put(prefix + "duration", duration);
        map.put(prefix + "bitrate", (float) bitrate);
        map.put(prefix + "frame_rate", frameRate);
        return map;
    }
}
