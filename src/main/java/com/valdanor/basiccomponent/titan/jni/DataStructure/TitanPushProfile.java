package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Map;

/**
 * Timing report of one push as native serialises it: tags, string fields and numeric values.
 */
public class TitanPushProfile {
    public Map<String, String> tags;
    public Map<String, String> fileds;
    public Map<String, Long> values;

    @Override
    public String toString() {
        return "TitanPushProfile{tags=" + tags + ", fileds=" + fileds + ", values=" + values + '}';
    }
}
