package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Part of the API server stand-in: the screens behind the "mine" tab. Settings (the filing record
 * of site_record, the courier's platform contact and the recommend-goods switch, the one a user
 * changes); the station's freight quotes, a copy of freight_template_default per courier that
 * edits change and restore puts back; feedback, kept in suggestions with photos this server
 * stored; recommended goods (recommend_goods), a page at a time, none while the switch is off.
 */
public final class MineApi implements ApiServer.Group {
    private static final int MAX_PHOTOS = 3;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(ApiServer.API + "/setting/query", r -> {
            JsonObject account = r.account();
            JsonObject settings = state.data.getAsJsonObject("site_record").deepCopy();
            JsonObject contact = account.getAsJsonObject("platform_contact_info");
            settings.addProperty("platform_contact_info_show_flag", contact != null && contact.get("show_flag").getAsBoolean());
            settings.add("platform_contact_info_email", contact == null ? null : contact.get("email"));
            settings.addProperty("is_recommend_goods", recommendGoods(account));
            JsonObject data = new JsonObject();
            data.add("settings", settings);
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/setting/update", r -> {
            JsonObject account = r.account();
            JsonElement changes = r.body().get("settings");
            if (changes == null || !changes.isJsonObject() || changes.getAsJsonObject().size() == 0) {
                throw Reply.fail(Reply.BAD_INPUT, "缺少参数 settings");
            }
            for (Map.Entry<String, JsonElement> change : changes.getAsJsonObject().entrySet()) {
                JsonElement value = change.getValue();
                if (!"is_recommend_goods".equals(change.getKey()) || !value.isJsonPrimitive()
                        || !value.getAsJsonPrimitive().isBoolean()) {
                    throw Reply.fail(Reply.BAD_INPUT, "不支持的设置 " + change.getKey());
                }
            }
            settingsOf(account).addProperty("is_recommend_goods", changes.getAsJsonObject().get("is_recommend_goods").getAsBoolean());
            return Reply.ok();
        });
        server.post(ApiServer.API + "/station/freightTemplate", r -> Reply.data(freight(state, r.account()).deepCopy()));
        server.post(ApiServer.API + "/station/saveFreightTemplate", r -> saveFreight(state, r));
        server.post(ApiServer.API + "/station/recoverFreightTemplate", r -> {
            r.account().add("freight_template", state.data.get("freight_template_default").deepCopy());
            return Reply.ok();
        });
        server.post(ApiServer.API + "/suggestion/add", r -> addSuggestion(state, r));
        server.post(ApiServer.API + "/user/recommend/goods", r -> recommend(state, r));
    }

    private static JsonObject settingsOf(JsonObject account) {
        if (!account.has("settings")) {
            account.add("settings", new JsonObject());
        }
        return account.getAsJsonObject("settings");
    }

    private static boolean recommendGoods(JsonObject account) {
        JsonElement on = settingsOf(account).get("is_recommend_goods");
        return on == null || on.getAsBoolean();
    }

    private static JsonObject freight(State state, JsonObject account) {
        if (!account.has("freight_template")) {
            account.add("freight_template", state.data.get("freight_template_default").deepCopy());
        }
        return account.getAsJsonObject("freight_template");
    }

    private static JsonObject saveFreight(State state, Request r) {
        JsonObject freight = freight(state, r.account());
        if (!freight.get("send_id").getAsString().equals(r.need("send_id"))) {
            throw Reply.fail(Reply.BAD_INPUT, "寄出地不一致，请刷新后重试");
        }
        String receiveId = r.need("receive_id");
        for (JsonElement element : freight.getAsJsonArray("template")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("receive_id").getAsString().equals(receiveId)) {
                row.addProperty("first_price", price(r.need("first_price")));
                row.addProperty("second_price", price(r.need("second_price")));
                JsonObject reply = Reply.ok();
                reply.addProperty("error_message", "保存成功");
                return reply;
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, "目的地不存在");
    }

    /** A price in yuan, above 0 and below 1000, at most two decimals; answered with two. */
    private static String price(String text) {
        try {
            BigDecimal price = new BigDecimal(text);
            if (price.signum() > 0 && price.scale() <= 2 && price.compareTo(new BigDecimal(1000)) < 0) {
                return price.setScale(2).toPlainString();
            }
        } catch (NumberFormatException ignored) {
            // refused below
        }
        throw Reply.fail(Reply.BAD_INPUT, "价格须大于0且最多两位小数：" + text);
    }

    private static JsonObject addSuggestion(State state, Request r) {
        JsonObject account = r.account();
        String type = r.need("suggestion_type");
        if (!"5".equals(type) && !"10".equals(type)) {
            throw Reply.fail(Reply.BAD_INPUT, "未知的反馈类型 " + type);
        }
        JsonArray photos = r.body().has("image_urls") ? r.body().getAsJsonArray("image_urls") : new JsonArray();
        if (photos.size() > MAX_PHOTOS) {
            throw Reply.fail(Reply.BAD_INPUT, "最多上传" + MAX_PHOTOS + "张图片");
        }
        for (JsonElement photo : photos) {
            UploadApi.stored(state, photo.getAsString());
        }
        JsonObject suggestion = new JsonObject();
        suggestion.add("emp_id", account.getAsJsonObject("emp_info").get("emp_id"));
        suggestion.addProperty("suggestion_type", Integer.parseInt(type));
        suggestion.addProperty("content", r.need("content"));
        suggestion.add("image_urls", photos.deepCopy());
        suggestion.addProperty("create_time", state.nowSeconds());
        if (!state.data.has("suggestions")) {
            state.data.add("suggestions", new JsonArray());
        }
        state.array("suggestions").add(suggestion);
        return Reply.ok();
    }

    private static JsonObject recommend(State state, Request r) {
        JsonObject account = r.account();
        r.need("list_id");
        int offset = r.body().has("off_set") ? r.body().get("off_set").getAsInt() : 0;
        int size = r.body().has("page_size") ? r.body().get("page_size").getAsInt() : 0;
        if (offset < 0 || size <= 0) {
            throw Reply.fail(Reply.BAD_INPUT, "分页参数错误");
        }
        JsonObject feed = state.data.getAsJsonObject("recommend_goods");
        JsonArray all = recommendGoods(account) ? feed.getAsJsonArray("goods") : new JsonArray();
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + size); i++) {
            page.add(all.get(i).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("rec_goods_list", page);
        data.addProperty("has_more", offset + size < all.size());
        data.add("goods_jump_url", feed.get("goods_jump_url"));
        return Reply.data(data);
    }
}
