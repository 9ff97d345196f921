/*
 * Streams one ABExpItemWrapper out of a JSON object whose short keys match the wrapper's
 * SerializedName annotations. "a" is the type, "b" an array of page strings, and "c" a nested item
 * handed to ABExpItem_PddJsonParser on the same reader. Keys may come in any order, unknown keys
 * are skipped, and a null reader yields null.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

import java.util.ArrayList;
import java.util.List;

public final class ABExpItemWrapper_PddJsonParser implements JsonParser2<ABExpPairs.ABExpItemWrapper> {
    public ABExpItemWrapper_PddJsonParser() {
    }

    @Override
    public ABExpPairs.ABExpItemWrapper parse(JsonReader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        ABExpPairs.ABExpItemWrapper obj = new ABExpPairs.ABExpItemWrapper();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("a".equals(name)) {
                obj.type = reader.nextInt();
            } else if ("b".equals(name)) {
                reader.beginArray();
                List<String> pageSnKeys = new ArrayList<>();
                while (reader.hasNext()) {
                    pageSnKeys.add(reader.nextString());
                }
                obj.pageSnKeys = pageSnKeys;
                reader.endArray();
            } else if ("c".equals(name)) {
                JsonParser2<ABExpPairs.ABExpItem> itemParser = new ABExpItem_PddJsonParser();
                // The nested parser consumes the whole inner object, leaving the reader at the
                // next name. A JSON null here makes beginObject throw instead of being skipped.
                ABExpPairs.ABExpItem item = itemParser.parse(reader);
                obj.abExpItem = item;
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }
}
