package apiserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the API server stand-in: stands for the remote-config SDK's gateway check and its config
 * file host (cfg.assets.example). Every request of the app's API client carries PDD-CONFIG
 * "V4:{config app number}.{app version}" (PddConfigInterceptor); each handler's reply answers
 * "001,{cv},{A/B version},{experiment version}" (MainTrigger.updateExpKey; the third character
 * marks production). The cv (CvParser) is the app number, the production mark 1, the app
 * version and remote_config.revision in eight digits; the A/B and experiment versions are AbApi's.
 * A cv newer than its own makes the app fetch the whole config (ConfigFetcher: the fulldose path
 * here): remote_config.configs as ConfigBean's JSON, gzipped, with its MD5 (x-cos-meta-config-m).
 * The RSA-wrapped AES key (x-cos-meta-config-s) and the signature (x-cos-meta-config-ms) that the
 * app checks against its embedded key can't be made here, so the app refuses the file. (The
 * timer's check on cdn.config.example wants a signed reply too, and that host isn't served.)
 */
public final class RemoteConfigApi implements ApiServer.Group {
    private static final Pattern SENT = Pattern.compile("V4:(\\d{3})\\.(\\d{6})");

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        JsonObject remoteConfig = state.data.getAsJsonObject("remote_config");
        server.answerHeader("PDD-CONFIG", sent -> {
            Matcher app = SENT.matcher(sent);
            if (!app.matches()) {
                return null;
            }
            String cv = app.group(1) + "1" + app.group(2) + String.format("%08d", remoteConfig.get("revision").getAsInt());
            return "001," + cv + "," + state.abVersions("ab_flags").lastKey() + "," + state.abVersions("ab_experiments").lastKey();
        });
        JsonObject bean = new JsonObject();
        bean.add("configs", remoteConfig.get("configs"));
        byte[] json = bean.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(json);
            out.finish();
            Map<String, String> headers = new HashMap<>();
            headers.put("x-cos-meta-config-m", State.md5(json));
            state.putFile("/api/one/mobile_config/fulldose", gzipped.toByteArray(), "application/octet-stream", headers);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
