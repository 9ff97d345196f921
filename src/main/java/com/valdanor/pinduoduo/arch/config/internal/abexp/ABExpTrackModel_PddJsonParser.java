/*
 * Reads one ABExpTrackModel from a JSON object, passing the "page_sn", "page_el_sn", "op" and
 * "sub_op" strings to their setters and skipping every other key. A key missing from the input
 * leaves its setter uncalled, a repeated key ends with its last value, and a null reader returns
 * null.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

public final class ABExpTrackModel_PddJsonParser implements JsonParser2<ABExpTrackModel> {
    public ABExpTrackModel_PddJsonParser() {
    }

    @Override
    public ABExpTrackModel parse(JsonReader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        ABExpTrackModel obj = new ABExpTrackModel();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("page_sn".equals(name)) {
                String pageSn = reader.nextString();
                obj.setPageSn(pageSn);
            } else if ("page_el_sn".equals(name)) {
                String pageElSn = reader.nextString();
                obj.setPageElSn(pageElSn);
            } else if ("op".equals(name)) {
                String op = reader.nextString();
                obj.setOp(op);
            } else if ("sub_op".equals(name)) {
                String subOp = reader.nextString();
                obj.setSubOp(subOp);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }
}
