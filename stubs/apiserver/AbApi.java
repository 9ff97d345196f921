package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Part of the API server stand-in: stands for the remote-config SDK's A/B server
 * (rc-gateway.example /api/app/v2/abtest, read by ABWorker) and its experiment server (the API
 * host's /api/app/v2/experiment, read by ABExpWorker). Each answers from its set in State
 * (ab_flags, ab_experiments) against the version and digest the app sends back: the digest of
 * the current set gets nothing new; the digest of an earlier version of this run gets what changed
 * since (incremental: removed keys marked p 1 / d); anything else (an empty digest after a failed
 * save, another run's version) gets the whole set. The digest is the MD5 of the set. Flags apply
 * to the device (t 1); values go out unencrypted.
 */
public final class AbApi implements ApiServer.Group {

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post("/api/app/v2/abtest", r -> {
            NavigableMap<Long, JsonObject> versions = state.abVersions("ab_flags");
            JsonObject current = versions.lastEntry().getValue();
            String digest = digest(current);
            JsonObject reply = new JsonObject();
            reply.addProperty("ab_ver", versions.lastKey());
            reply.addProperty("digest", digest);
            // ABWorker: no items, nothing to save.
            if (digest.equals(r.str("digest"))) {
                return reply;
            }
            JsonObject held = held(versions, r.str("ab_ver"), r.str("digest"));
            reply.addProperty("type", held == null ? 0 : 1);
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> flag : changed(held, current).entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("k", flag.getKey());
                item.add("v", flag.getValue());
                item.addProperty("t", 1);
                items.add(item);
            }
            for (String removed : removed(held, current)) {
                JsonObject item = new JsonObject();
                item.addProperty("k", removed);
                item.addProperty("p", 1);
                items.add(item);
            }
            reply.add("items", items);
            return reply;
        });
        server.post("/api/app/v2/experiment", r -> {
            NavigableMap<Long, JsonObject> versions = state.abVersions("ab_experiments");
            JsonObject current = versions.lastEntry().getValue();
            String digest = digest(current);
            JsonObject reply = new JsonObject();
            reply.addProperty("exp_ver", versions.lastKey());
            // ABExpWorker: an empty digest is "no change", nothing to save.
            if (digest.equals(r.str("digest"))) {
                reply.addProperty("digest", "");
                return reply;
            }
            reply.addProperty("digest", digest);
            JsonObject held = held(versions, r.str("exp_ver"), r.str("digest"));
            reply.addProperty("diff_tag", held != null);
            JsonObject items = new JsonObject();
            for (Map.Entry<String, JsonElement> exp : changed(held, current).entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("k", exp.getKey());
                item.add("v", exp.getValue());
                items.add(exp.getKey(), item);
            }
            for (String removed : removed(held, current)) {
                JsonObject item = new JsonObject();
                item.addProperty("k", removed);
                item.addProperty("d", true);
                items.add(removed, item);
            }
            reply.add("ks", items);
            return reply;
        });
    }

    /** The set as the app holds it: its version of this run, if the digest it sent is that one's. */
    private static JsonObject held(NavigableMap<Long, JsonObject> versions, String version, String digest) throws Exception {
        JsonObject held;
        try {
            held = versions.get(Long.parseLong(version));
        } catch (NumberFormatException e) {
            return null;
        }
        return held != null && digest(held).equals(digest) ? held : null;
    }

    /** What the app lacks of the current set: all of it when it holds none of this run. */
    private static Map<String, JsonElement> changed(JsonObject held, JsonObject current) {
        Map<String, JsonElement> changed = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : current.entrySet()) {
            if (held == null || !e.getValue().equals(held.get(e.getKey()))) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        return changed;
    }

    /** The keys the app holds that the current set dropped. */
    private static List<String> removed(JsonObject held, JsonObject current) {
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : held == null ? new JsonObject().entrySet() : held.entrySet()) {
            if (!current.has(e.getKey())) {
                removed.add(e.getKey());
            }
        }
        return removed;
    }

    private static String digest(JsonObject set) throws Exception {
        TreeMap<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : set.entrySet()) {
            sorted.put(e.getKey(), e.getValue());
        }
        return State.md5(sorted.toString().getBytes(StandardCharsets.UTF_8));
    }
}
