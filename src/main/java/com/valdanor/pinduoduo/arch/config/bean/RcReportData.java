/*
 * A mutable holder for three report maps: string tags, long cost timings keyed by name, and extra
 * string fields. Every field starts null, and the getters return the stored map objects
 * themselves.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import java.util.Map;

public class RcReportData {
    Map<String, String> tagMap;
    Map<String, Long> costTimeMap;
    Map<String, String> extraMap;

    public Map<String, String> getTagMap() {
        return tagMap;
    }

    public void setTagMap(Map<String, String> tagMap) {
        this.tagMap = tagMap;
    }

    public Map<String, Long> getCostTimeMap() {
        return costTimeMap;
    }

    public void setCostTimeMap(Map<String, Long> costTimeMap) {
        this.costTimeMap = costTimeMap;
    }

    public Map<String, String> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.extraMap = extraMap;
    }
}
