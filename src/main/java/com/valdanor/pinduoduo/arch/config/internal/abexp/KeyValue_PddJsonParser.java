/*
 * Reads an AbExpTrackConfigModel.KeyValue, taking "group_id" as a long and "key_vals" as an object
 * that maps each name to an array of strings. Those arrays are collected into a HashMap, so entry
 * order is not kept. Other keys are skipped, and a null reader returns null.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyValue_PddJsonParser implements JsonParser2<AbExpTrackConfigModel.KeyValue> {
    public KeyValue_PddJsonParser() {
    }

    @Override
    public AbExpTrackConfigModel.KeyValue parse(JsonReader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        AbExpTrackConfigModel.KeyValue obj = new AbExpTrackConfigModel.KeyValue();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("group_id".equals(name)) {
                // nextLong also accepts a numeric string but throws on a fraction.
                long groupId = reader.nextLong();
                obj.setGroupId(groupId);
            } else if ("key_vals".equals(name)) {
                reader.beginObject();
                Map<String, List<String>> keyValues = new HashMap<>();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    reader.beginArray();
                    List<String> value = new ArrayList<>();
                    while (reader.hasNext()) {
                        value.add(reader.nextString());
                    }
                    reader.endArray();
                    // A name repeated inside "key_vals" replaces the earlier list. For example,
                    // {"a":["1"],"a":["2"]} leaves the map with a=[2].
                    keyValues.put(key, value);
                }
                obj.setKeyValues(keyValues);
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }
}
