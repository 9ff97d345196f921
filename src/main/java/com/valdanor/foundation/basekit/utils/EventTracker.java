/*
 * Merges an element id and two property maps into one parameter map, then sends it through
 * EventReporter as either a page event or an other event.
 */
package com.valdanor.foundation.basekit.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.event.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
    public static void trackEvent(String elSn, Map<String, String> props, Map<String, String> params, boolean pageEvent) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(elSn)) {
            SafeUtils.put(map, "page_el_sn", elSn);
        }
        // Later puts win: props overwrite the page_el_sn taken from elSn, and params overwrite
        // both. For example, params {"page_el_sn":"9"} replaces an elSn of "5".
        if (props != null) {
            map.putAll(props);
        }
        if (params != null) {
            map.putAll(params);
        }
        if (pageEvent) {
            EventReporter.newBuilder().pageEvent().params(map).track();
        } else {
            EventReporter.newBuilder().otherEvent().params(map).track();
        }
    }

}
