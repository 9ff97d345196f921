/*
 * Reads one AbExpTrackConfigModel from a JSON object, streaming each known key into its setter and
 * skipping the rest. Scalars are read directly, string arrays are collected into new lists, and
 * object arrays are parsed element by element with the ABExpTrackModel, KeyValue and
 * ReportStrategy parsers on the same reader. For example,
 * {"exp_id":"e1","related_flag":["x","y"],"extra":{}} sets expId to e1 and relatedFlag to [x, y],
 * and skips extra.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonParser2;

import java.util.ArrayList;
import java.util.List;

public final class AbExpTrackConfigModel_PddJsonParser implements JsonParser2<AbExpTrackConfigModel> {
    public AbExpTrackConfigModel_PddJsonParser() {
    }

    @Override
    public AbExpTrackConfigModel parse(JsonReader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        AbExpTrackConfigModel obj = new AbExpTrackConfigModel();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys may arrive in any order. A key absent from the input never calls its setter,
            // and a repeated key calls it again, so the last occurrence wins.
            if ("exp_id".equals(name)) {
                String expId = reader.nextString();
                obj.setExpId(expId);
            } else if ("key".equals(name)) {
                String key = reader.nextString();
                obj.setKey(key);
            } else if ("match_log".equals(name)) {
                reader.beginArray();
                List<ABExpTrackModel> matchLogList = new ArrayList<>();
                // A fresh parser is made for each element. Each parse consumes one whole object,
                // so hasNext then checks for either the next element or the end of the array.
                while (reader.hasNext()) {
                    JsonParser2<ABExpTrackModel> trackModelParser = new ABExpTrackModel_PddJsonParser();
                    ABExpTrackModel trackModel = trackModelParser.parse(reader);
                    matchLogList.add(trackModel);
                }
                obj.setMatchLogList(matchLogList);
                reader.endArray();
            } else if ("related_flag".equals(name)) {
                // An empty array still sets an empty list rather than leaving the field untouched.
                reader.beginArray();
                List<String> relatedFlag = new ArrayList<>();
                while (reader.hasNext()) {
                    relatedFlag.add(reader.nextString());
                }
                obj.setRelatedFlag(relatedFlag);
                reader.endArray();
            } else if ("track_type".equals(name)) {
                // nextInt throws on a fractional or out-of-range number instead of truncating it,
                // and the same holds for the other int fields below.
                int trackType = reader.nextInt();
                obj.setTrackType(trackType);
            } else if ("frequency".equals(name)) {
                int frequency = reader.nextInt();
                obj.setFrequency(frequency);
            } else if ("manual_track".equals(name)) {
                int manualTrack = reader.nextInt();
                obj.setManualTrack(manualTrack);
            } else if ("pmm".equals(name)) {
                reader.beginArray();
                List<AbExpTrackConfigModel.KeyValue> pmmList = new ArrayList<>();
                while (reader.hasNext()) {
                    JsonParser2<AbExpTrackConfigModel.KeyValue> keyValueParser = new KeyValue_PddJsonParser();
                    AbExpTrackConfigModel.KeyValue keyValue = keyValueParser.parse(reader);
                    pmmList.add(keyValue);
                }
                obj.setPmmList(pmmList);
                reader.endArray();
            } else if ("cmt".equals(name)) {
                reader.beginArray();
                List<AbExpTrackConfigModel.KeyValue> cmtList = new ArrayList<>();
                while (reader.hasNext()) {
                    JsonParser2<AbExpTrackConfigModel.KeyValue> keyValueParser = new KeyValue_PddJsonParser();
                    AbExpTrackConfigModel.KeyValue keyValue = keyValueParser.parse(reader);
                    cmtList.add(keyValue);
                }
                obj.setCmtList(cmtList);
                reader.endArray();
            } else if ("pmm_error".equals(name)) {
                reader.beginArray();
                List<AbExpTrackConfigModel.KeyValue> pmmErrorList = new ArrayList<>();
                while (reader.hasNext()) {
                    JsonParser2<AbExpTrackConfigModel.KeyValue> keyValueParser = new KeyValue_PddJsonParser();
                    AbExpTrackConfigModel.KeyValue keyValue = keyValueParser.parse(reader);
                    pmmErrorList.add(keyValue);
                }
                obj.setPmmErrorList(pmmErrorList);
                reader.endArray();
            } else if ("report_strategy".equals(name)) {
                reader.beginArray();
                List<AbExpTrackConfigModel.ReportStrategy> reportStrategyList = new ArrayList<>();
                while (reader.hasNext()) {
                    // Each element goes to ReportStrategy_PddJsonParser, which must consume
                    // exactly one value so the array loop stays aligned.
                    JsonParser2<AbExpTrackConfigModel.ReportStrategy> reportStrategyParser = new ReportStrategy_PddJsonParser();
                    AbExpTrackConfigModel.ReportStrategy reportStrategy = reportStrategyParser.parse(reader);
                    reportStrategyList.add(reportStrategy);
                }
                obj.setReportStrategy(reportStrategyList);
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }
}
