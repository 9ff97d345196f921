package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the splash advertisement. The query answers with the first
 * advertisement (splash.advertisements) inside its time window that the courier has been shown
 * fewer than max_show_times times, and tells the app when to ask again (frequency_time, epoch
 * ms); the operate call records a show (operate_type 1) or another operation on one.
 */
public final class SplashApi implements ApiServer.Group {

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(ApiServer.API + "/advertisement/query", r -> {
            JsonObject account = r.account();
            JsonObject splash = state.data.getAsJsonObject("splash");
            JsonObject result = new JsonObject();
            long now = state.nowSeconds();
            result.addProperty("frequency_time", System.currentTimeMillis()
                    + splash.get("request_interval_minutes").getAsLong() * 60000L);
            result.addProperty("is_show", false);
            result.addProperty("show_reason", "暂无可展示的广告");
            for (JsonElement element : splash.getAsJsonArray("advertisements")) {
                JsonObject ad = element.getAsJsonObject();
                if (ad.get("start_time").getAsLong() <= now && now <= ad.get("end_time").getAsLong()
                        && shows(account, ad.get("advertisement_id").getAsString()) < ad.get("max_show_times").getAsInt()) {
                    JsonObject config = ad.deepCopy();
                    for (String key : new String[]{"start_time", "end_time", "max_show_times", "skip_button_config"}) {
                        config.remove(key);
                    }
                    result.addProperty("is_show", true);
                    result.addProperty("show_reason", "");
                    result.add("start_time", ad.get("start_time"));
                    result.add("end_time", ad.get("end_time"));
                    result.add("advertisement_config", config);
                    result.add("skip_button_config", ad.get("skip_button_config").deepCopy());
                    break;
                }
            }
            return Reply.data(result);
        });
        server.post(ApiServer.API + "/advertisement/operate", r -> {
            JsonObject account = r.account();
            String id = r.need("advertisement_id");
            boolean known = false;
            for (JsonElement ad : state.data.getAsJsonObject("splash").getAsJsonArray("advertisements")) {
                known |= id.equals(ad.getAsJsonObject().get("advertisement_id").getAsString());
            }
            if (!known) {
                throw Reply.fail(Reply.NOT_FOUND, "广告不存在");
            }
            HomeApi.count(account, "advertisement_operations", id + "/" + r.need("operate_type"));
            return Reply.ok();
        });
    }

    private static int shows(JsonObject account, String id) {
        JsonObject counts = account.getAsJsonObject("advertisement_operations");
        return counts != null && counts.has(id + "/1") ? counts.get(id + "/1").getAsInt() : 0;
    }
}
