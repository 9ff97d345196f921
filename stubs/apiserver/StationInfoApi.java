package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the courier's station information. The service points
 * (post_stations) are searched by code or name; filling in the information binds one point to the
 * account (its "station" key, whose absence makes the home page ask for it) with opening hours and
 * photos this server stored. A bound point can't be swapped, and a point bound to one account
 * can't be bound to another.
 */
public final class StationInfoApi implements ApiServer.Group {
    private static final String POST = ApiServer.API + "/post";
    private static final String[] POINT_FIELDS = {"post_name", "post_code", "province_id", "province_name", "city_id",
            "city_name", "district_id", "district_name", "post_address", "address_detail"};

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(POST + "/base/query", r -> {
            JsonObject account = r.account();
            String code = r.str("post_code");
            String name = r.str("post_name");
            JsonArray cabinets = new JsonArray();
            if (code == null && name == null) {
                // no search: the point already bound, if any
                if (account.has("station")) {
                    cabinets.add(point(state, account.getAsJsonObject("station").get("post_code").getAsString()).deepCopy());
                }
            } else {
                for (JsonElement point : state.array("post_stations")) {
                    JsonObject p = point.getAsJsonObject();
                    if (code != null ? p.get("post_code").getAsString().equalsIgnoreCase(code.trim())
                            : p.get("post_name").getAsString().contains(name.trim())) {
                        cabinets.add(p.deepCopy());
                    }
                }
                if (cabinets.size() == 0) {
                    throw Reply.fail(Reply.NOT_FOUND, "未查询到该服务点");
                }
            }
            JsonObject data = new JsonObject();
            data.add("cabinets", cabinets);
            return Reply.data(data);
        });
        server.get(POST + "/info/query", r -> {
            JsonObject account = r.account();
            JsonObject data = account.has("station") ? account.getAsJsonObject("station").deepCopy() : new JsonObject();
            data.add("post_example_urls", state.data.get("post_example_urls").deepCopy());
            return Reply.data(data);
        });
        server.post(POST + "/info/perfect", r -> perfect(state, r));
    }

    private static JsonObject point(State state, String code) {
        for (JsonElement point : state.array("post_stations")) {
            if (point.getAsJsonObject().get("post_code").getAsString().equals(code)) {
                return point.getAsJsonObject();
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, "服务点不存在：" + code);
    }

    private static JsonObject perfect(State state, Request r) {
        JsonObject account = r.account();
        String code = r.need("post_code");
        JsonObject point = point(state, code);
        if (account.has("station") && !account.getAsJsonObject("station").get("post_code").getAsString().equals(code)) {
            throw Reply.fail(Reply.BAD_INPUT, "已绑定服务点，不可更换");
        }
        for (JsonElement other : state.array("accounts")) {
            JsonObject station = other.getAsJsonObject().getAsJsonObject("station");
            if (other != account && station != null && station.get("post_code").getAsString().equals(code)) {
                throw Reply.fail(Reply.BAD_INPUT, "该服务点已被其他账号绑定");
            }
        }
        String start = time(r.need("start_time"));
        String end = time(r.need("end_time"));
        if (start.compareTo(end) >= 0) {
            throw Reply.fail(Reply.BAD_INPUT, "营业结束时间须晚于开始时间");
        }
        JsonElement photos = r.body().get("post_image_urls");
        if (photos == null || !photos.isJsonArray() || photos.getAsJsonArray().size() == 0) {
            throw Reply.fail(Reply.BAD_INPUT, "请上传站点图片");
        }
        for (JsonElement photo : photos.getAsJsonArray()) {
            UploadApi.stored(state, photo.getAsString());
        }
        JsonObject station = new JsonObject();
        for (String key : POINT_FIELDS) {
            station.add(key, point.get(key));
        }
        // strings in the point list (PerfactInfoEntity), numbers in the station (PerfactInfo)
        station.addProperty("latitude", point.get("latitude").getAsDouble());
        station.addProperty("longitude", point.get("longitude").getAsDouble());
        station.addProperty("start_time", start);
        station.addProperty("end_time", end);
        station.add("post_image_urls", photos.deepCopy());
        account.add("station", station);
        return Reply.ok();
    }

    /** "HH:mm", refused otherwise. */
    private static String time(String value) {
        if (!value.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            throw Reply.fail(Reply.BAD_INPUT, "时间格式错误：" + value);
        }
        return value;
    }
}
