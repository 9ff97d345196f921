package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * Part of the API server stand-in: the app upgrade server (upgrade.example: AppUpgradeHttpClient's
 * check, AppUpgradeReporter's reports). The check compares the build the app sends (build_no, its
 * versionCode) with app_upgrade.latest_build. For an older app it answers that build as
 * AppUpgradeInfo reads it: the build's fields, less the server's own "package" (the file served as
 * the build's package, read at each check), plus the URL where it is served and its size and MD5.
 * Otherwise it answers an empty object: no upgrade. The package named in data.json is the build's
 * resource APK, which carries the app's manifest, so the installer's versionCode check passes.
 * Each report is kept in app_upgrade.reports and logged.
 */
public final class UpgradeApi implements ApiServer.Group {
    private static final String HOST = "https://upgrade.example";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post("/api/app/v1/upgrade", r -> {
            JsonObject latest = state.data.getAsJsonObject("app_upgrade").getAsJsonObject("latest_build");
            if (latest.get("build_no").getAsLong() <= Long.parseLong(r.need("build_no"))) {
                return new JsonObject();
            }
            String file = latest.get("package").getAsString();
            byte[] apk;
            try {
                apk = Files.readAllBytes(Paths.get(file));
            } catch (NoSuchFileException e) {
                throw new IOException("the build's package " + file + " is missing: the build (mvn generate-sources) makes it");
            }
            JsonObject offer = served(state, latest, "package", HOST + "/app/deliver-"
                    + latest.get("version").getAsString() + ".apk", apk, "application/vnd.android.package-archive");
            offer.addProperty("server_time", state.nowSeconds());
            return offer;
        });
        server.post("/api/app/v1/upgrade/report", r -> {
            JsonObject report = new JsonObject();
            for (String key : new String[]{"code", "build_no", "to_build_no", "to_version"}) {
                report.addProperty(key, r.str(key));
            }
            reports(state, "app_upgrade").add(report);
            System.out.println("[apiserver] upgrade report: code " + r.str("code") + ", build "
                    + r.str("build_no") + " -> " + r.str("to_build_no"));
            return new JsonObject();
        });
    }

    /** The reports kept under this key of data.json. */
    static JsonArray reports(State state, String key) {
        return state.data.getAsJsonObject(key).getAsJsonArray("reports");
    }

    /**
     * The entry as the app reads it, once its file is served on the URL's path (any host): less
     * the server's own key, plus the URL and the file's size and MD5 (upper-case hex, as the app's
     * FileMd5Util gives it).
     */
    static JsonObject served(State state, JsonObject entry, String ownKey, String url, byte[] bytes, String type)
            throws Exception {
        state.putFile(URI.create(url).getPath(), bytes, type);
        JsonObject offer = entry.deepCopy();
        offer.remove(ownKey);
        offer.addProperty("url", url);
        offer.addProperty("size", bytes.length);
        offer.addProperty("md5", State.md5(bytes).toUpperCase());
        return offer;
    }
}
