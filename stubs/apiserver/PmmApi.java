package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the API server stand-in: the PMM report hosts. The metrics pipeline
 * (ReportRequestManager, apm-a.report.example) posts a batch to the path of its report type
 * (ReportType: /api/pmm/api, /page, /static, /defined, /front_err, /front_log) as a gzipped
 * protobuf DataArray (PmmProto); the safe-mode screen (SafeModeReporter) and the patch loader
 * (EfixReporter) post JSON to apm-a.example/api/pmm/defined. Each report is kept, decoded, in
 * pmm_reports ({"path", "report"}) and logged in one line. The callers read only the status.
 */
public final class PmmApi implements ApiServer.Group {

    /** The batch's protobuf messages as the app writes them: field number -> "name kind". */
    private static final Map<String, String[]> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("DataArray", new String[]{null, "app_version int", "create_time int", "random_id int", "crc32 int",
                "app_name str", "biz_side str", "common_tags{} Entry", "tags{} Entry", "data[] Data"});
        MESSAGES.put("Data", new String[]{null, "group int", "code int", "id str", "create_time int",
                "sampling_ratio int", "tags{} Entry", "extras{} Entry", "long_values{} LongEntry",
                "float_values{} FloatEntry"});
        MESSAGES.put("Entry", new String[]{null, "key str", "value str"});
        MESSAGES.put("LongEntry", new String[]{null, "key str", "value LongValues"});
        MESSAGES.put("FloatEntry", new String[]{null, "key str", "value FloatValues"});
        MESSAGES.put("LongValues", new String[]{null, "values[] int"});
        MESSAGES.put("FloatValues", new String[]{null, "values[] float"});
    }

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        for (String type : new String[]{"api", "page", "static", "defined", "front_err", "front_log"}) {
            server.post("/api/pmm/" + type, r -> {
                boolean json = r.contentType != null && r.contentType.contains("json");
                JsonObject report = json ? new JsonParser().parse(r.rawBody).getAsJsonObject() : decode("DataArray", r.bytes);
                JsonObject kept = new JsonObject();
                kept.addProperty("path", r.path);
                kept.add("report", report);
                state.array("pmm_reports").add(kept);
                StringBuilder line = new StringBuilder("[apiserver] PMM report to " + r.path + ": ");
                if (json) {
                    line.append(report);
                } else {
                    line.append("records (code:id)");
                    for (JsonElement data : report.has("data") ? report.getAsJsonArray("data") : new JsonArray()) {
                        line.append(' ').append(data.getAsJsonObject().get("code")).append(':').append(data.getAsJsonObject().get("id"));
                    }
                }
                System.out.println(line);
                return new JsonObject();
            });
        }
    }

    /** A protobuf message of MESSAGES as JSON: repeated fields as arrays, maps as objects. */
    private static JsonObject decode(String message, byte[] bytes) throws IOException {
        String[] fields = MESSAGES.get(message);
        JsonObject json = new JsonObject();
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        for (int tag; (tag = in.readTag()) != 0; ) {
            int number = WireFormat.getTagFieldNumber(tag);
            if (number >= fields.length) {
                in.skipField(tag);
                continue;
            }
            String name = fields[number].split(" ")[0];
            String kind = fields[number].split(" ")[1];
            JsonElement value = kind.equals("int") ? new JsonPrimitive(in.readInt64())
                    : kind.equals("float") ? new JsonPrimitive(in.readFloat())
                    : kind.equals("str") ? new JsonPrimitive(in.readString())
                    : decode(kind, in.readByteArray());
            if (name.endsWith("{}") || name.endsWith("[]")) {
                String key = name.substring(0, name.length() - 2);
                if (!json.has(key)) {
                    json.add(key, name.endsWith("{}") ? new JsonObject() : new JsonArray());
                }
                if (name.endsWith("{}")) {
                    JsonObject entry = value.getAsJsonObject();
                    json.getAsJsonObject(key).add(entry.get("key").getAsString(), entry.get("value"));
                } else {
                    json.getAsJsonArray(key).add(value);
                }
            } else {
                json.add(name, value);
            }
        }
        return json;
    }
}
