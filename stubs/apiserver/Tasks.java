package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Part of the API server stand-in: what the task, mall and schedule groups share: reading numbers
 * and lists from a request, paging, finding the caller's task, the task as the app reads it
 * (TaskListResponse.TaskInfo, with the distance from the courier's position), the org tree, and
 * making a new pick-up task for a courier from a mail order (station scan, schedule appoint).
 */
final class Tasks {
    /** Keys of a task that only the server keeps (links, the sender's real number, call records). */
    private static final String[] SERVER_KEYS = {"emp_id", "transfer_to_emp_id", "sender_mobile", "lng", "lat", "calls",
            "virtual_number", "virtual_number_expire_time", "goods_photo_list", "finish_time"};

    private Tasks() {
    }

    /** A whole-number field (JSON number or string); fallback when absent or empty. */
    static int num(Request r, String name, int fallback) {
        String value = r.str(name);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw Reply.fail(Reply.BAD_INPUT, "参数格式错误 " + name);
        }
    }

    /** A list field (a JSON array); empty when absent. */
    static List<String> strings(Request r, String name) {
        JsonElement value = r.body().get(name);
        if (value != null && !value.isJsonNull() && !value.isJsonArray()) {
            throw Reply.fail(Reply.BAD_INPUT, "参数格式错误 " + name);
        }
        List<String> list = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                list.add(item.getAsString());
            }
        }
        return list;
    }

    /** The 1-based page of the list; has_next_page is hasNext(list, pageNo, size). */
    static <T> List<T> page(List<T> list, int pageNo, int size) {
        int from = Math.max(pageNo - 1, 0) * Math.max(size, 1);
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    static boolean hasNext(List<?> list, int pageNo, int size) {
        return (long) pageNo * size < list.size();
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    static String empId(JsonObject account) {
        return account.getAsJsonObject("emp_info").get("emp_id").getAsString();
    }

    static boolean is(JsonObject object, String key, String value) {
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsString().equals(value);
    }

    /** The objects of the array that pass the test. */
    static List<JsonObject> where(JsonArray array, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : array) {
            if (test.test(element.getAsJsonObject())) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    /** The item whose key has this value; else refuses with NOT_FOUND and the message. */
    static JsonObject find(Iterable<? extends JsonElement> items, String key, String value, String message) {
        for (JsonElement item : items) {
            if (is(item.getAsJsonObject(), key, value)) {
                return item.getAsJsonObject();
            }
        }
        throw Reply.fail(Reply.NOT_FOUND, message);
    }

    /** The caller's own task of this id; else refuses (an unknown task). */
    static JsonObject own(State state, JsonObject account, String taskId) {
        return find(state.tasksOf(account), "task_id", taskId, "任务不存在");
    }

    /**
     * The task as the app reads it: the server's own keys left out, distance_desc from the courier's
     * position (lng, lat; none when the app has no location) to the sender's, and an unfinished
     * task's group by deadline (group_key_desc).
     */
    static JsonObject view(State state, JsonObject task, Request r) {
        JsonObject view = task.deepCopy();
        for (String key : SERVER_KEYS) {
            view.remove(key);
        }
        double lng = coordinate(r.str("lng"));
        double lat = coordinate(r.str("lat"));
        String distance = "";
        double taskLng = task.has("lng") ? coordinate(task.get("lng").getAsString()) : 0;
        double taskLat = task.has("lat") ? coordinate(task.get("lat").getAsString()) : 0;
        if (lng != 0 && lat != 0 && taskLng != 0 && taskLat != 0) {
            double metres = metres(lat, lng, taskLat, taskLng);
            distance = metres < 1000 ? Math.round(metres) + "m" : String.format("%.1fkm", metres / 1000);
        }
        view.addProperty("distance_desc", distance);
        long now = state.nowSeconds();
        view.addProperty("group_key_desc", state.finished(task) ? "" : task.get("is_top").getAsBoolean() ? "已置顶"
                : TaskApi.late(task, now) ? "已超时" : TaskApi.soon(task, now) ? "即将超时" : "其他任务");
        return view;
    }

    private static double coordinate(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject employee(State state, String empId, String message) {
        return find(state.array("employees"), "emp_id", empId, message);
    }

    /** The org and all orgs below it (parent_org_id links). */
    static List<JsonObject> subtree(State state, JsonObject org) {
        List<JsonObject> orgs = new ArrayList<>();
        orgs.add(org);
        for (int i = 0; i < orgs.size(); i++) {
            for (JsonElement e : state.array("orgs")) {
                if (e.getAsJsonObject().get("parent_org_id").equals(orgs.get(i).get("org_id"))) {
                    orgs.add(e.getAsJsonObject());
                }
            }
        }
        return orgs;
    }

    /** The org of this id in the root's subtree; else refuses (an unknown org). */
    static JsonObject orgIn(State state, JsonObject root, String orgId) {
        return find(subtree(state, root), "org_id", orgId, "机构不存在");
    }

    /** The caller's org; refused when the courier belongs to no branch. */
    static JsonObject org(State state, JsonObject account) {
        JsonObject org = state.org(account.get("org_id"));
        if (org == null) {
            throw Reply.fail(Reply.BAD_INPUT, "您尚未加入网点");
        }
        return org;
    }

    /**
     * A new task waiting for pick-up by the employee, from a mail order (mail_orders or
     * schedule_orders: mail_order_sn, sender_*, community_name, house_no, lng, lat,
     * over_time_timestamp), added to tasks and returned.
     */
    static JsonObject create(State state, String empId, JsonObject order) {
        long id = 0;
        for (JsonElement task : state.array("tasks")) {
            id = Math.max(id, task.getAsJsonObject().get("task_id").getAsLong());
        }
        id++;
        JsonObject task = new JsonObject();
        task.addProperty("task_id", id);
        task.addProperty("emp_id", Long.parseLong(empId));
        for (String key : new String[]{"community_name", "house_no", "sender_name", "sender_mobile", "lng", "lat"}) {
            task.add(key, order.has(key) ? order.get(key) : new JsonPrimitive(""));
        }
        task.add("sender_addr_detail", order.get("sender_address"));
        task.add("send_order_sn", order.get("mail_order_sn"));
        task.addProperty("task_status", 1);
        task.addProperty("task_status_desc", "待揽收");
        task.addProperty("task_status_notice_desc", "");
        task.addProperty("pick_code", String.format("P%03d", id % 1000));
        task.addProperty("express_waybill", "");
        task.addProperty("is_top", false);
        task.add("tag_text_list", new JsonArray());
        task.addProperty("remark", "");
        task.add("order_remarks", new JsonArray());
        task.add("user_remarks", new JsonArray());
        task.addProperty("user_remark", "");
        JsonObject profile = new JsonObject();
        profile.add("sender_tag_list", new JsonArray());
        profile.addProperty("has_photo", false);
        task.add("sender_profile", profile);
        task.addProperty("call_status", 2);
        task.add("overtime_timeliness", order.get("over_time_timestamp"));
        task.addProperty("overtime_notice_time", 1800);
        task.addProperty("post_type_desc", "上门取件");
        task.addProperty("appoint_time_desc", "");
        task.addProperty("detail_url", String.format(state.data.get("task_detail_url").getAsString(), id));
        task.addProperty("show_sms_entrance", false);
        task.addProperty("sms_send_url", "");
        task.addProperty("is_wait_weight_review", false);
        state.array("tasks").add(task);
        return task;
    }
}
