package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the API server stand-in: what a task card does (assignment/adapter2, dialog, ui):
 * pin, the sender's photos, calling the sender (the ways of task_contact_ways; the private way
 * gives a virtual number that lasts VIRTUAL_NUMBER_SECONDS; from REPEATED_CALLS calls on the app
 * is warned and asked whether calling works), the call-error report, remarks with the tags of
 * task_remark_tags, and the goods photos of the unpack check.
 */
public final class TaskActionApi implements ApiServer.Group {
    private static final String TASK = ApiServer.API + "/task";
    private static final int REPEATED_CALLS = 3;
    private static final long VIRTUAL_NUMBER_SECONDS = 30 * 60;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(TASK + "/top", r -> {
            JsonObject task = Tasks.own(state, r.account(), r.need("task_id"));
            if (!pageOf(state, task).get("is_support_top").getAsBoolean()) {
                throw Reply.fail(Reply.BAD_INPUT, "该任务不支持置顶");
            }
            task.addProperty("is_top", Boolean.parseBoolean(r.need("is_top")));
            return Reply.ok();
        });
        server.post(TASK + "/sender/photo", r -> {
            JsonObject task = Tasks.own(state, r.account(), r.need("task_id"));
            JsonObject data = new JsonObject();
            data.add("sender_photo_list", task.has("sender_photo_list") ? task.get("sender_photo_list").deepCopy() : new JsonArray());
            return Reply.data(data);
        });
        server.post(TASK + "/sender/phone/pre/check", r -> Reply.data(contactWays(state, open(state, r))));
        server.post(TASK + "/sender/phone", r -> Reply.data(call(state, open(state, r), r.str("contact_type"))));
        server.post(ApiServer.API + "/track/event", r -> {
            JsonObject account = r.account();
            JsonObject task = Tasks.own(state, account, r.need("task_id"));
            JsonObject event = new JsonObject();
            event.addProperty("event", r.need("event"));
            event.add("task_id", task.get("task_id"));
            event.addProperty("emp_id", Tasks.empId(account));
            event.addProperty("time", state.nowSeconds());
            if (!state.data.has("task_events")) {
                state.data.add("task_events", new JsonArray());
            }
            state.array("task_events").add(event);
            return Reply.ok();
        });
        server.get(TASK + "/remark/tagList", r -> {
            r.account();
            return Reply.data(state.data.getAsJsonObject("task_remark_tags").deepCopy());
        });
        server.post(TASK + "/remark", r -> {
            JsonObject task = Tasks.own(state, r.account(), r.need("task_id"));
            JsonObject tags = state.data.getAsJsonObject("task_remark_tags");
            JsonArray orderRemarks = tagged(r, "order_remarks", tags.getAsJsonArray("order_remark_tag_list"));
            JsonArray userRemarks = tagged(r, "user_remarks", tags.getAsJsonArray("user_remark_tag_list"));
            task.addProperty("remark", r.str("remark") == null ? "" : r.str("remark"));
            task.addProperty("user_remark", r.str("user_remark") == null ? "" : r.str("user_remark"));
            task.add("order_remarks", orderRemarks);
            task.add("user_remarks", userRemarks);
            return Reply.ok();
        });
        server.post(TASK + "/inspect/goods", r -> {
            JsonObject task = open(state, r);
            JsonArray photos = new JsonArray();
            for (String url : Tasks.strings(r, "goods_photo_list")) {
                photos.add(url);
            }
            task.add("goods_photo_list", photos);
            return Reply.ok();
        });
    }

    private static JsonObject pageOf(State state, JsonObject task) {
        for (JsonElement page : state.array("task_pages")) {
            if (page.getAsJsonObject().getAsJsonArray("task_status").contains(task.get("task_status"))) {
                return page.getAsJsonObject();
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, "任务状态未知");
    }

    /** The caller's task named by task_id, refused once it is finished (cancelled or picked up). */
    private static JsonObject open(State state, Request r) {
        JsonObject task = Tasks.own(state, r.account(), r.need("task_id"));
        if (state.finished(task)) {
            throw Reply.fail(Reply.BAD_INPUT, "任务已结束");
        }
        return task;
    }

    private static JsonArray tagged(Request r, String name, JsonArray known) {
        JsonArray tags = new JsonArray();
        for (String tag : Tasks.strings(r, name)) {
            if (!known.contains(new JsonPrimitive(tag))) {
                throw Reply.fail(Reply.BAD_INPUT, "未知的备注标签 " + tag);
            }
            tags.add(tag);
        }
        return tags;
    }

    private static int calls(JsonObject task) {
        return task.has("calls") ? task.get("calls").getAsInt() : 0;
    }

    private static JsonObject contactWays(State state, JsonObject task) {
        JsonArray ways = state.array("task_contact_ways");
        JsonObject data = new JsonObject();
        data.add("phone_contract_check_rst_list", ways.deepCopy());
        data.addProperty("phone_contract_note", ways.size() > 1 ? "请选择联系寄件人的方式" : "");
        if (calls(task) >= REPEATED_CALLS) {
            JsonObject warn = new JsonObject();
            warn.addProperty("friendly_warn_title", "您已联系该寄件人" + calls(task) + "次，频繁拨打可能引起投诉，是否继续联系？");
            warn.addProperty("friendly_warn_content", "");
            JsonArray buttons = new JsonArray();
            buttons.add(button("暂不联系", 1));
            buttons.add(button("继续联系", 2));
            warn.add("friendly_warn_button_list", buttons);
            data.add("friendly_warn_alert", warn);
        }
        return data;
    }

    private static JsonObject button(String text, int action) {
        JsonObject button = new JsonObject();
        button.addProperty("button_text", text);
        button.addProperty("action", action);
        button.addProperty("button_api", "");
        button.addProperty("button_link", "");
        return button;
    }

    /**
     * The number to dial for the contact way (the first way when none is sent): a virtual number
     * bound to the sender, kept until it expires, or the sender's own number for "direct".
     */
    private static JsonObject call(State state, JsonObject task, String type) {
        List<String> known = new ArrayList<>();
        for (JsonElement way : state.array("task_contact_ways")) {
            known.add(way.getAsJsonObject().get("contract_type").getAsString());
        }
        String way = type == null || type.isEmpty() ? known.get(0) : type;
        if (!known.contains(way)) {
            throw Reply.fail(Reply.BAD_INPUT, "不支持的联系方式 " + type);
        }
        long now = state.nowSeconds();
        JsonObject data = new JsonObject();
        if ("direct".equals(way)) {
            data.add("virtual_number", task.get("sender_mobile"));
            data.addProperty("virtual_number_expire_time", 0);
        } else {
            if (!task.has("virtual_number") || task.get("virtual_number_expire_time").getAsLong() <= now) {
                task.addProperty("virtual_number", "170" + String.format("%08d", Long.parseLong(state.newId(4), 16) % 100000000L));
                task.addProperty("virtual_number_expire_time", now + VIRTUAL_NUMBER_SECONDS);
                System.out.println("[apiserver] virtual number " + task.get("virtual_number").getAsString()
                        + " -> " + task.get("sender_mobile").getAsString());
            }
            data.add("virtual_number", task.get("virtual_number"));
            data.add("virtual_number_expire_time", task.get("virtual_number_expire_time"));
        }
        task.addProperty("calls", calls(task) + 1);
        task.addProperty("call_status", 1);
        data.addProperty("show_call_confirm_tab", calls(task) >= REPEATED_CALLS);
        return data;
    }
}
