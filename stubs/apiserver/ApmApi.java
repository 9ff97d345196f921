package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Part of the API server stand-in: the APM report host (ApmEnvironment.getCmtUrl,
 * apm.vendor.example/cmt/j.webp). ReportUploader posts a crash, error, lag or leak report as
 * Base64 of the gzipped JSON (CryptoUtil, text/plain), and an update report as plain JSON; each
 * is kept decoded in apm_reports and logged in one line. The uploader reads only the status.
 */
public final class ApmApi implements ApiServer.Group {

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post("/cmt/j.webp", r -> {
            JsonObject report = (r.contentType != null && r.contentType.startsWith("text/plain")
                    ? new JsonParser().parse(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(
                            Base64.getDecoder().decode(r.bytes))), StandardCharsets.UTF_8))
                    : new JsonParser().parse(r.rawBody)).getAsJsonObject();
            state.array("apm_reports").add(report);
            JsonElement content = report.has("content") ? report.get("content") : report;
            StringBuilder line = new StringBuilder("[apiserver] APM report");
            for (String field : new String[]{field(report, "type"), field(content, "tag"), field(content, "exceptionName"),
                    field(content, "id")}) {
                line.append(field.isEmpty() ? "" : " " + field);
            }
            System.out.println(line);
            return new JsonObject();
        });
    }

    private static String field(JsonElement object, String name) {
        JsonElement value = object.isJsonObject() ? object.getAsJsonObject().get(name) : null;
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
