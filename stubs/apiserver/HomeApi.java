package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;

/**
 * Part of the API server stand-in: the home tab. The home page is counted from the courier's
 * tasks (one stat per task page of task_pages, plus the ones near or past their deadline, plus the
 * branch's waiting mall tasks), today's finished tasks against the branch's daily target, the
 * waybill account, the shortcuts (with their badges) and the banners; the mall gray check; the
 * home alerts, each shown until marked read; the banner operation feedback.
 */
public final class HomeApi implements ApiServer.Group {
    /** TaskStatus codes of the app (assignment/constant/TaskStatus): cancelled, ended (picked up). */
    private static final int CANCELED = 4;
    private static final int ENDED = 5;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(ApiServer.API + "/homepage", r -> Reply.data(homepage(state, r.account())));
        server.post(ApiServer.API + "/kiana/mall/delivery/gray/check", r -> {
            JsonObject result = new JsonObject();
            result.addProperty("in_gray", mallGray(state.org(r.account().get("org_id"))));
            return Reply.result(result);
        });
        server.get(ApiServer.API + "/home/alert", r -> {
            JsonObject account = r.account();
            for (JsonElement alert : state.array("home_alerts")) {
                int type = alert.getAsJsonObject().get("alert_type").getAsInt();
                if (!readAlerts(account).contains(alert.getAsJsonObject().get("alert_use"))
                        && (type != 4 || "1".equals(r.str("have_new_version")))) {
                    return Reply.data(alert.deepCopy());
                }
            }
            return Reply.ok();
        });
        server.post(ApiServer.API + "/alert/read", r -> {
            JsonObject account = r.account();
            JsonElement use = r.body().get("alert_use");
            if (use == null) {
                throw Reply.fail(Reply.BAD_INPUT, "缺少参数 alert_use");
            }
            if (!readAlerts(account).contains(use)) {
                readAlerts(account).add(use);
            }
            return Reply.ok();
        });
        server.post(ApiServer.API + "/banner/operate", r -> {
            r.account();
            String scene = r.need("banner_scene");
            boolean known = false;
            for (JsonElement banner : state.array("home_banners")) {
                known |= scene.equals(banner.getAsJsonObject().get("scene").getAsString());
            }
            if (!known) {
                throw Reply.fail(Reply.NOT_FOUND, "未知的横幅");
            }
            count(state.data, "banner_operations", scene + "/" + r.need("operate_type"));
            return Reply.ok();
        });
    }

    static JsonObject waybill(JsonObject account) {
        if (!account.has("waybill_account")) {
            JsonObject none = new JsonObject();
            none.addProperty("waybill_status_code", 0);
            none.addProperty("waybill_balance", 0);
            account.add("waybill_account", none);
        }
        return account.getAsJsonObject("waybill_account");
    }

    static int waybillStatus(JsonObject account) {
        return waybill(account).get("waybill_status_code").getAsInt();
    }

    /** Adds one to data[key][name]. */
    static void count(JsonObject data, String key, String name) {
        if (!data.has(key)) {
            data.add(key, new JsonObject());
        }
        JsonObject counts = data.getAsJsonObject(key);
        counts.addProperty(name, counts.has(name) ? counts.get(name).getAsInt() + 1 : 1);
    }

    private static boolean mallGray(JsonObject org) {
        return org != null && org.has("mall_gray") && org.get("mall_gray").getAsBoolean();
    }

    private static JsonArray readAlerts(JsonObject account) {
        if (!account.has("read_alerts")) {
            account.add("read_alerts", new JsonArray());
        }
        return account.getAsJsonArray("read_alerts");
    }

    private static JsonObject homepage(State state, JsonObject account) {
        JsonObject org = state.org(account.get("org_id"));
        JsonObject data = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("need_perfect_post_info", !account.has("station"));
        user.addProperty("auth_pass", UserApi.realNameVerified(account));
        data.add("user_info", user);
        JsonArray banners = new JsonArray();
        for (JsonElement banner : state.array("home_banners")) {
            if (banner.getAsJsonObject().get("show_banner").getAsBoolean()) {
                banners.add(banner.deepCopy());
            }
        }
        data.add("banner_info", banners);
        data.add("realtime_stats_info", realtimeStats(state, account, org));
        data.add("daily_stats_info", dailyStats(state, account, org));
        data.add("waybill_info", waybillInfo(state, account));
        JsonObject shortcuts = new JsonObject();
        shortcuts.addProperty("title", "常用功能");
        shortcuts.add("item_list", shortcutItems(state, account, org));
        data.add("shortcut_menu_info", shortcuts);
        return data;
    }

    private static JsonObject realtimeStats(State state, JsonObject account, JsonObject org) {
        long now = state.nowSeconds();
        JsonArray items = new JsonArray();
        int soon = 0;
        int late = 0;
        for (JsonElement element : state.array("task_pages")) {
            JsonObject page = element.getAsJsonObject();
            if ("finish".equals(page.get("task_status_code").getAsString())) {
                continue;
            }
            int count = 0;
            for (JsonObject task : state.tasksOf(account)) {
                if (page.getAsJsonArray("task_status").contains(task.get("task_status"))) {
                    count++;
                    long deadline = task.get("overtime_timeliness").getAsLong();
                    int notice = task.get("overtime_notice_time").getAsInt();
                    if (notice > 0 && now > deadline) {
                        late++;
                    } else if (notice > 0 && deadline - now < notice) {
                        soon++;
                    }
                }
            }
            items.add(stat(page.get("task_status_desc").getAsString(), count));
        }
        items.add(stat("即将超时", soon));
        items.add(stat("已超时", late));
        if (mallGray(org)) {
            JsonObject waiting = state.array("mall_tabs").get(0).getAsJsonObject();
            items.add(stat("商城" + waiting.get("desc").getAsString(), mallCount(state, org, waiting.get("code"))));
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("title", "实时数据");
        stats.add("item_list", items);
        return stats;
    }

    private static JsonObject stat(String name, int value) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("value", String.valueOf(value));
        item.addProperty("is_support_jump", true);
        item.addProperty("jump_url", "task");
        return item;
    }

    private static int mallCount(State state, JsonObject org, JsonElement showStatus) {
        int count = 0;
        for (JsonElement task : state.array("mall_tasks")) {
            JsonObject t = task.getAsJsonObject();
            if (t.get("branch_id").equals(org.get("org_id")) && t.get("show_status").equals(showStatus)) {
                count++;
            }
        }
        return count;
    }

    private static JsonObject dailyStats(State state, JsonObject account, JsonObject org) {
        ZoneId zone = ZoneId.systemDefault();
        long today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
        int picked = 0;
        int canceled = 0;
        for (JsonObject task : state.tasksOf(account)) {
            if (task.has("finish_time") && task.get("finish_time").getAsLong() >= today) {
                int status = task.get("task_status").getAsInt();
                picked += status == ENDED ? 1 : 0;
                canceled += status == CANCELED ? 1 : 0;
            }
        }
        int target = org != null && org.has("daily_pick_target") ? org.get("daily_pick_target").getAsInt() : 0;
        JsonObject pickedItem = new JsonObject();
        pickedItem.addProperty("name", "今日已揽收");
        pickedItem.addProperty("value", String.valueOf(picked));
        pickedItem.addProperty("unit", "单");
        pickedItem.addProperty("standard_info_text", picked >= target ? "已达标" : "距目标还差" + (target - picked) + "单");
        pickedItem.addProperty("standard_info_color", picked >= target ? "#07C160" : "#FD7D02");
        JsonObject canceledItem = new JsonObject();
        canceledItem.addProperty("name", "今日已取消");
        canceledItem.addProperty("value", String.valueOf(canceled));
        canceledItem.addProperty("unit", "单");
        JsonArray items = new JsonArray();
        items.add(pickedItem);
        items.add(canceledItem);
        JsonObject stats = new JsonObject();
        stats.addProperty("title", "今日数据");
        stats.addProperty("detail_text", "查看任务");
        stats.addProperty("detail_url", "task");
        stats.add("item_list", items);
        return stats;
    }

    private static JsonObject waybillInfo(State state, JsonObject account) {
        JsonObject waybill = waybill(account);
        int code = waybillStatus(account);
        int balance = waybill.get("waybill_balance").getAsInt();
        boolean alarm = waybill.has("balance_alarm") && waybill.get("balance_alarm").getAsInt() == 1;
        boolean low = balance == 0 || alarm && balance < waybill.get("balance_threshold").getAsInt();
        JsonObject info = new JsonObject();
        info.addProperty("title", "电子面单");
        info.addProperty("waybill_status_code", code);
        info.add("waybill_status_desc", state.data.getAsJsonObject("waybill_status_desc").get(String.valueOf(code)));
        info.addProperty("not_open_remind_text", code == 20 ? "" : "开通后即可在揽件时打印电子面单");
        info.addProperty("open_text", code == 30 ? "重新申请" : "申请开通");
        info.addProperty("balance_remind_text", low ? "面单余额不足，剩余" : "剩余面单");
        info.addProperty("remain_balance", String.valueOf(balance));
        info.addProperty("is_balance_not_enough", low);
        info.addProperty("detail_url", "electronic_face_sheet");
        return info;
    }

    /**
     * The shortcuts; the mall one only for a branch in the mall gray, the station one only once
     * the courier's station is filled in (the home tip leads to the form until then), badges
     * counted from state. The schedule link also carries its badge as schedule_count, the number
     * the schedule list shows beside its tabs.
     */
    private static JsonArray shortcutItems(State state, JsonObject account, JsonObject org) {
        JsonArray items = new JsonArray();
        for (JsonElement element : state.array("home_shortcuts")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String target = item.get("jump_url").getAsString();
            String route = target.split("\\?")[0];
            int badge = 0;
            if ("mall_task".equals(route)) {
                if (!mallGray(org)) {
                    continue;
                }
                badge = mallCount(state, org, state.array("mall_tabs").get(0).getAsJsonObject().get("code"));
            } else if ("check_station_info".equals(route) && !account.has("station")) {
                continue;
            } else if ("schedule_order".equals(route) && org != null) {
                for (JsonElement order : state.array("schedule_orders")) {
                    JsonObject o = order.getAsJsonObject();
                    badge += o.get("org_id").equals(org.get("org_id")) && o.get("tab_type").getAsInt() == 2 ? 1 : 0;
                }
                item.addProperty("jump_url", target + (route.equals(target) ? "?" : "&") + "schedule_count=" + badge);
            }
            item.addProperty("red_dot", badge > 0 ? String.valueOf(badge) : "");
            items.add(item);
        }
        return items;
    }
}
