/*
 * Reads one JSON object into an ABItem, mapping the short names k, v, t, h and p to key, value,
 * type, reason and updateFlag. A null reader returns null rather than throwing. Any other name is
 * skipped, so extra fields in the payload do not stop parsing.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

public final class ABItem_PddJsonParser implements JsonParser2<ABItem> {
    @Override public ABItem parse(JsonReader reader) throws Exception {
        if (reader == null) return null;
        ABItem base = new ABItem();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("k".equals(name)) {
                base.key = reader.nextString();
            } else if ("v".equals(name)) {
                base.value = reader.nextBoolean();
            } else if ("t".equals(name)) {
                base.type = reader.nextInt();
            } else if ("h".equals(name)) {
                base.reason = reader.nextString();
            } else if ("p".equals(name)){
                base.updateFlag = reader.nextInt();
            } else{
                // skipValue consumes the whole value, even a nested object or array, so the next
                // nextName call lands on the following field.
                reader.skipValue();
            }
        }
        reader.endObject();
        return base;
    }
}
