/*
 * Fills an ABExpItem from a JSON object using the same short keys as the item's SerializedName
 * annotations and ignores any other key. Keys absent from the input leave Java defaults: null
 * strings, false and 0.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

public final class ABExpItem_PddJsonParser implements JsonParser2<ABExpPairs.ABExpItem> {
    public ABExpItem_PddJsonParser() {
    }

    @Override
    public ABExpPairs.ABExpItem parse(JsonReader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        ABExpPairs.ABExpItem obj = new ABExpPairs.ABExpItem();
        reader.beginObject();
        // A key that appears twice ends with its last value, since each occurrence assigns the
        // field again.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("k".equals(name)) {
                obj.key = reader.nextString();
            } else if ("v".equals(name)) {
                obj.value = reader.nextString();
            } else if ("t".equals(name)) {
                obj.tag = reader.nextString();
            } else if ("d".equals(name)) {
                // nextBoolean accepts only JSON true or false, so a quoted "true" throws here; the
                // string fields, by contrast, also accept numbers through nextString.
                obj.delete = reader.nextBoolean();
            } else if ("s".equals(name)) {
                obj.strategy = reader.nextInt();
            } else if ("vd".equals(name)) {
                obj.valueDigest = reader.nextString();
            } else if ("e".equals(name)) {
                obj.encrypt = reader.nextInt();
            } else if ("a".equals(name)) {
                // Here key "a" fills versionLimit, whereas in the wrapper the same key is the
                // type.
                obj.versionLimit = reader.nextString();
            } else if ("di".equals(name)) {
                obj.dimension = reader.nextString();
            } else if ("rd".equals(name)) {
                obj.hasRead = reader.nextBoolean();
            } else if ("rt".equals(name)) {
                obj.hasReport = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }
}
