/*
 * Static helpers that pack uri read and lifecycle events into string-tag and long-value maps and
 * pass them to the Vita reporter. Error reads use one report id and all other events use the
 * success id; the fourth onReport argument is always null here.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class UriReporter {
    /**
     * Every non-error event shares this id and is told apart by its "tag" value, such as
     * onReadBegin or onInitFinish.
     */
    private static final long REPORT_ID_SUCCESS = 91152L;
    private static final long REPORT_ID_ERROR = 91151L;

    /**
     * The tags carry the read type and schema. The full uri goes into the string extras so it does
     * not become a tag value.
     */
    public static void reportReadBegin(String readType, String scheme, String uri) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "tag", "onReadBegin");
        SafeCollections.put((Map) tags, "type", (Object) readType);
        SafeCollections.put((Map) tags, "schema", (Object) scheme);
        HashMap<String, String> ext_strings = new HashMap<>();
        SafeCollections.put((Map) ext_strings, "uri", (Object) uri);
        VitaContext.getVitaReporter().onReport(REPORT_ID_SUCCESS, tags, ext_strings, null, null);
    }

    /**
     * Sends two durations as long extras: cost_time and all_time, both passed in milliseconds by
     * the caller.
     */
    public static void reportReadFinish(String readType, String scheme, String uri, String compId, long costTimeMs, long allTimeMs) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "tag", "onReadFinish");
        SafeCollections.put((Map) tags, "type", (Object) readType);
        SafeCollections.put((Map) tags, "schema", (Object) scheme);
        // The component id is passed through CompIdUtils.getCompId before it is used as a tag.
        SafeCollections.put((Map) tags, "comp_id", (Object) CompIdUtils.getCompId(compId));
        HashMap<String, String> ext_strings = new HashMap<>();
        SafeCollections.put((Map) ext_strings, "uri", (Object) uri);
        HashMap<String, Long> ext_longs = new HashMap<>();
        SafeCollections.put((Map) ext_longs, "cost_time", (Object) Long.valueOf(costTimeMs));
        SafeCollections.put((Map) ext_longs, "all_time", (Object) Long.valueOf(allTimeMs));
        VitaContext.getVitaReporter().onReport(REPORT_ID_SUCCESS, tags, ext_strings, null, ext_longs);
    }

    /**
     * Uses the error id. UriManagerImpl calls it when it finds rows for a uri looked up on the
     * main thread.
     */
    public static void reportReadError(String readType, String scheme, String uri, String compId) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "tag", "onReadError");
        SafeCollections.put((Map) tags, "type", (Object) readType);
        SafeCollections.put((Map) tags, "schema", (Object) scheme);
        SafeCollections.put((Map) tags, "comp_id", (Object) CompIdUtils.getCompId(compId));
        HashMap<String, String> ext_strings = new HashMap<>();
        SafeCollections.put((Map) ext_strings, "uri", (Object) uri);
        VitaContext.getVitaReporter().onReport(REPORT_ID_ERROR, tags, ext_strings, null, null);
    }

    /**
     * Receives the wall-clock milliseconds that initUriMap measured from its start to just before
     * this call.
     */
    public static void reportInitFinish(long costTimeMs) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "tag", "onInitFinish");
        HashMap<String, Long> ext_longs = new HashMap<>();
        SafeCollections.put((Map) ext_longs, "cost_time", (Object) Long.valueOf(costTimeMs));
        VitaContext.getVitaReporter().onReport(REPORT_ID_SUCCESS, tags, null, null, ext_longs);
    }

    /**
     * The size counts the records the completeness check deleted.
     */
    public static void reportDeleteHttpUri(long size) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "tag", "onDeleteHttpUri");
        HashMap<String, Long> ext_longs = new HashMap<>();
        SafeCollections.put((Map) ext_longs, "size", (Object) Long.valueOf(size));
        VitaContext.getVitaReporter().onReport(REPORT_ID_SUCCESS, tags, null, null, ext_longs);
    }
}
