package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the component host of the vita SDK (IVitaProvider.providerHost,
 * meta.vendor.example). The fetch (/manual/query) and the query of installed components send the
 * app's components and versions; each one of the data file's components (components, shaped as
 * the reply's RemoteComponentInfo, plus its files) that is newer than the app's, or that the app
 * lacks, is offered with the URL of its package (and the package's size and MD5, which the app
 * doesn't read). The package is a zip of the files and the component's manifest, served on the
 * component host at the SDK's package path (/volantis3-open/component/build_no/cpnt_id.zip). It
 * carries no signature (signkey): the stand-in has no key the app trusts, and the app's check
 * refuses the package. The pull of the push-pull client (/zone/v1/component/pull) answers the meta
 * info of every component, each with its one release, as of the data file's component_user_seq.
 * The versions the app sent are kept (component_versions), and so are its pulls (component_pulls)
 * and download reports (/component/report, component_reports).
 */
public final class ComponentApi implements ApiServer.Group {
    private static final String HOST = "https://meta.vendor.example";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        ApiServer.Handler offer = r -> {
            JsonArray latest = new JsonArray();
            for (JsonElement element : r.body().getAsJsonArray("components")) {
                JsonObject sent = element.getAsJsonObject();
                String id = sent.get("cpnt_id").getAsString();
                JsonElement sentVersion = sent.get("version");
                String version = sentVersion == null || sentVersion.isJsonNull() ? "" : sentVersion.getAsString();
                state.data.getAsJsonObject("component_versions").addProperty(id, version);
                for (JsonElement known : state.array("components")) {
                    JsonObject component = known.getAsJsonObject();
                    if (id.equals(component.get("cpnt_id").getAsString())
                            && newer(component.get("version").getAsString(), version)) {
                        latest.add(offered(state, component));
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("latest", latest);
            return reply;
        };
        server.post("/api/app/v1/component/manual/query", offer);
        server.post("/api/app/v1/component/query", offer);
        server.post("/api/app/v1/component/report", r -> {
            state.array("component_reports").add(r.body());
            return new JsonObject();
        });
        server.post("/api/one-gateway-client/zone/v1/component/pull", r -> {
            state.array("component_pulls").add(r.body());
            JsonArray latest = new JsonArray();
            for (JsonElement known : state.array("components")) {
                JsonObject info = offered(state, known.getAsJsonObject());
                JsonObject release = new JsonObject();
                release.add("version", info.remove("version"));
                release.add("build_no", info.remove("build_no"));
                for (String served : new String[]{"url", "size", "md5"}) {
                    info.remove(served);
                }
                info.add("release_list", new JsonArray());
                info.getAsJsonArray("release_list").add(release);
                latest.add(info);
            }
            JsonObject reply = new JsonObject();
            reply.add("user_seq", state.data.get("component_user_seq"));
            reply.add("latest", latest);
            reply.add("abandon_list", new JsonArray());
            return reply;
        });
    }

    /** The component as the reply gives it, its package served: the files and the manifest zipped. */
    private static JsonObject offered(State state, JsonObject component) throws Exception {
        String id = component.get("cpnt_id").getAsString();
        JsonObject files = component.getAsJsonObject("files").deepCopy();
        StringBuilder manifest = new StringBuilder("PDD_MANIFEST\nVERSION:" + component.get("version").getAsString() + "\nKEEP:\n");
        for (String name : files.keySet()) {
            manifest.append(name).append('\n');
        }
        files.addProperty(id + ".manifest", manifest.toString());
        return UpgradeApi.served(state, component, "files", HOST + "/volantis3-open/component/"
                + component.get("build_no").getAsString() + "/" + id + ".zip", PatchApi.zip(files), "application/zip");
    }

    /** Dotted versions compared number by number; any version is newer than none. */
    private static boolean newer(String version, String than) {
        if (than.isEmpty()) {
            return true;
        }
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
