package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the API server stand-in: the hot-patch servers. The patch check (meta.shop.example,
 * PatchRequester; and the safe-mode screen's, meta.example /api/app/v1/patch/upgrade,
 * UpgradeHelper) sends the commit id and the running version of each patch type
 * (inner_pacth_list); for each it answers the newest patch of patch_upgrade.patches of that type
 * and commit id whose patch_version is above the one sent, as PatchUpgradeInfo reads it: the
 * patch's fields, less the server's own "files" (the entries of the patch archive, name to text),
 * plus the URL where the archive is served and its size and MD5. None: an empty list. The batch
 * report (meta.example, PatchBatchReporter) is kept in patch_upgrade.reports and logged.
 */
public final class PatchApi implements ApiServer.Group {
    private static final String HOST = "https://meta.shop.example";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        ApiServer.Handler check = r -> {
            JsonArray offers = new JsonArray();
            JsonElement sent = r.body().get("inner_pacth_list");
            for (JsonElement running : sent == null ? new JsonArray() : sent.getAsJsonArray()) {
                JsonObject newest = newest(state, running.getAsJsonObject());
                if (newest != null) {
                    offers.add(offer(state, newest));
                }
            }
            return offers;
        };
        server.post("/api/app/v2/patch/upgrade", check);
        server.post("/api/app/v1/patch/upgrade", check);
        server.post("/api/app/v1/patch/batch/report", r -> {
            JsonObject report = new JsonObject();
            for (String key : new String[]{"code_list", "type", "commit_id", "old_patch_ver", "to_patch_ver"}) {
                report.add(key, r.body().get(key));
            }
            UpgradeApi.reports(state, "patch_upgrade").add(report);
            System.out.println("[apiserver] patch report: type " + r.str("type") + ", version "
                    + r.str("old_patch_ver") + " -> " + r.str("to_patch_ver") + ", codes " + r.str("code_list"));
            return new JsonObject();
        });
    }

    /** The newest patch of the data file for this running type, commit id and version; null if none. */
    private static JsonObject newest(State state, JsonObject running) {
        JsonObject newest = null;
        long version = Long.parseLong(running.get("patch_version").getAsString());
        for (JsonElement element : state.data.getAsJsonObject("patch_upgrade").getAsJsonArray("patches")) {
            JsonObject patch = element.getAsJsonObject();
            long patchVersion = patch.get("patch_version").getAsLong();
            if (patch.get("type").getAsString().equals(running.get("patch_type").getAsString())
                    && patch.get("commit_id").equals(running.get("commit_id")) && patchVersion > version
                    && (newest == null || patchVersion > newest.get("patch_version").getAsLong())) {
                newest = patch;
            }
        }
        return newest;
    }

    private static JsonObject offer(State state, JsonObject patch) throws Exception {
        return UpgradeApi.served(state, patch, "files", HOST + "/patch/" + patch.get("type").getAsString() + "-"
                + patch.get("patch_version").getAsString() + ".apk", zip(patch.getAsJsonObject("files")), "application/octet-stream");
    }

    /** A zip archive of the entries (name to text). */
    static byte[] zip(JsonObject files) throws IOException {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (Map.Entry<String, JsonElement> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return archive.toByteArray();
    }
}
