package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the API server stand-in: the courier's task list (assignment/): the status pages
 * (task_pages) with their counts, the list of one page filtered by its query field (all, near or
 * past the deadline) or grouped by community or by community and house number, the search, one
 * task's info, and the tasks another courier asks to hand over (transfer_to_emp_id), which the
 * courier accepts (the task becomes theirs) or refuses within transfer_overtime_gap seconds.
 */
public final class TaskApi implements ApiServer.Group {
    private static final String TASK = ApiServer.API + "/task";
    private static final String COMMUNITY = "community";
    private static final String HOUSE_NO = "house_no";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(TASK + "/list/page", r -> Reply.data(pages(state, r.account())));
        server.post(TASK + "/list/query", r -> Reply.data(query(state, r.account(), r)));
        server.post(TASK + "/query", r -> Reply.data(search(state, r.account(), r)));
        server.post(TASK + "/baseInfo", r -> {
            JsonObject account = r.account();
            return Reply.data(Tasks.view(state, Tasks.own(state, account, r.need("task_id")), r));
        });
        server.post(TASK + "/transfer/list/query", r -> {
            List<JsonObject> offered = offered(state, r.account());
            offered.sort(Comparator.comparingLong(t -> t.get("transfer_apply_time").getAsLong()));
            return Reply.data(listData(state, offered, r, Tasks.num(r, "page_no", 1), Tasks.num(r, "page_size", 10)));
        });
        server.post(TASK + "/re_assign/option", r -> {
            JsonObject account = r.account();
            JsonObject task = offer(state, account, r.need("task_id"));
            if (task.get("transfer_apply_time").getAsLong() + task.get("transfer_overtime_gap").getAsLong() < state.nowSeconds()) {
                throw Reply.fail(Reply.BAD_INPUT, "改派申请已失效");
            }
            if (Boolean.parseBoolean(r.need("accepted"))) {
                task.add("emp_id", account.getAsJsonObject("emp_info").get("emp_id"));
            }
            for (String key : new String[]{"transfer_to_emp_id", "applicant", "transfer_apply_time", "transfer_overtime_gap"}) {
                task.remove(key);
            }
            return Reply.ok();
        });
        server.post(TASK + "/transfer/applicant/phone", r -> {
            JsonObject task = offer(state, r.account(), r.need("task_id"));
            JsonObject applicant = Tasks.employee(state, task.get("emp_id").getAsString(), "申请人不存在");
            JsonObject data = new JsonObject();
            data.add("mobile", applicant.get("mobile"));
            return Reply.data(data);
        });
    }

    private static JsonObject pageInfo(State state, String code) {
        List<JsonObject> pages = Tasks.where(state.array("task_pages"), page -> Tasks.is(page, "task_status_code", code));
        if (pages.isEmpty()) {
            throw Reply.fail(Reply.BAD_INPUT, "未知的任务状态 " + code);
        }
        return pages.get(0);
    }

    private static List<JsonObject> onPage(State state, JsonObject account, JsonObject page) {
        List<JsonObject> tasks = state.tasksOf(account);
        tasks.removeIf(task -> !page.getAsJsonArray("task_status").contains(task.get("task_status")));
        return tasks;
    }

    /** Tasks other couriers offer this one, still waiting for an answer. */
    private static List<JsonObject> offered(State state, JsonObject account) {
        return Tasks.where(state.array("tasks"), task -> Tasks.is(task, "transfer_to_emp_id", Tasks.empId(account)));
    }

    private static JsonObject offer(State state, JsonObject account, String taskId) {
        return Tasks.find(offered(state, account), "task_id", taskId, "改派任务不存在");
    }

    private static JsonObject pages(State state, JsonObject account) {
        JsonArray list = new JsonArray();
        boolean grouped = false;
        for (JsonElement element : state.array("task_pages")) {
            JsonObject page = element.getAsJsonObject().deepCopy();
            page.remove("task_status");
            page.addProperty("task_count", String.valueOf(onPage(state, account, element.getAsJsonObject()).size()));
            for (JsonElement field : page.getAsJsonArray("query_field_list")) {
                grouped |= COMMUNITY.equals(field.getAsJsonObject().get("code").getAsString());
            }
            list.add(page);
        }
        JsonObject data = new JsonObject();
        data.addProperty("is_poi_group", grouped);
        data.addProperty("trans_task_count", offered(state, account).size());
        data.add("page_info_list", list);
        return data;
    }

    private static JsonObject query(State state, JsonObject account, Request r) {
        JsonObject page = pageInfo(state, r.need("task_status_code"));
        boolean finish = "finish".equals(page.get("task_status_code").getAsString());
        List<JsonObject> tasks = onPage(state, account, page);
        String field = finish ? "all" : fieldCode(page, r);
        long now = state.nowSeconds();
        tasks.removeIf(task -> "timeout".equals(field) && !late(task, now)
                || "will_timeout".equals(field) && !soon(task, now));
        if (finish) {
            tasks.sort(Comparator.comparingLong((JsonObject t) -> t.has("finish_time") ? t.get("finish_time").getAsLong() : 0).reversed());
        } else {
            // pinned first, then by deadline, so the deadline groups (group_key_desc) follow each other
            tasks.sort(Comparator.comparing((JsonObject t) -> !t.get("is_top").getAsBoolean())
                    .thenComparingLong(t -> t.get("overtime_timeliness").getAsLong()));
        }
        JsonArray groups = null;
        if (COMMUNITY.equals(field) || HOUSE_NO.equals(field)) {
            groups = groups(tasks, HOUSE_NO.equals(field));
            JsonObject multi = r.body().has("multi_group_name") ? r.body().getAsJsonObject("multi_group_name") : null;
            String community = multi != null ? multi.get("community_name").getAsString() : r.str("group_name");
            String house = multi != null && multi.has("house_no") ? multi.get("house_no").getAsString() : null;
            // without a group named, the app shows only the group headers
            tasks.removeIf(task -> community == null || !Tasks.is(task, "community_name", community)
                    || house != null && !Tasks.is(task, "house_no", house));
            if (multi != null) {
                groups = building(groups, community);
            }
        }
        JsonObject data = listData(state, tasks, r, Tasks.num(r, "page_no", 1), Tasks.num(r, "page_size", 5));
        if (groups != null) {
            data.add("group_list", groups);
        }
        JsonArray stats = new JsonArray();
        for (JsonElement element : state.array("task_pages")) {
            JsonObject stat = new JsonObject();
            stat.add("task_status_code", element.getAsJsonObject().get("task_status_code"));
            stat.addProperty("task_count", String.valueOf(onPage(state, account, element.getAsJsonObject()).size()));
            stats.add(stat);
        }
        data.add("stats_list", stats);
        return data;
    }

    /** The code of the query field sent (query_field_list[0]), one of the page's; "all" when none. */
    private static String fieldCode(JsonObject page, Request r) {
        JsonElement sent = r.body().get("query_field_list");
        if (sent == null || !sent.isJsonArray() || sent.getAsJsonArray().size() == 0) {
            return "all";
        }
        String code = sent.getAsJsonArray().get(0).getAsJsonObject().get("code").getAsString();
        for (JsonElement field : page.getAsJsonArray("query_field_list")) {
            if (field.getAsJsonObject().get("code").getAsString().equals(code)) {
                return code;
            }
        }
        throw Reply.fail(Reply.BAD_INPUT, "未知的筛选条件 " + code);
    }

    static boolean late(JsonObject task, long now) {
        return task.get("overtime_notice_time").getAsInt() > 0 && now > task.get("overtime_timeliness").getAsLong();
    }

    static boolean soon(JsonObject task, long now) {
        long left = task.get("overtime_timeliness").getAsLong() - now;
        return task.get("overtime_notice_time").getAsInt() > 0 && left >= 0 && left < task.get("overtime_notice_time").getAsInt();
    }

    /** One group per community (in list order) with its total; by house number below it if asked. */
    private static JsonArray groups(List<JsonObject> tasks, boolean byHouse) {
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
        for (JsonObject task : tasks) {
            Map<String, Integer> houses = counts.computeIfAbsent(task.get("community_name").getAsString(), k -> new LinkedHashMap<>());
            houses.merge(task.has("house_no") ? task.get("house_no").getAsString() : "", 1, Integer::sum);
        }
        JsonArray groups = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> community : counts.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("group_name", community.getKey());
            JsonArray children = new JsonArray();
            int total = 0;
            for (Map.Entry<String, Integer> house : community.getValue().entrySet()) {
                total += house.getValue();
                JsonObject child = new JsonObject();
                child.addProperty("group_name", house.getKey());
                child.addProperty("group_total", house.getValue());
                children.add(child);
            }
            group.addProperty("group_total", total);
            group.add("child_group_list", byHouse ? children : new JsonArray());
            groups.add(group);
        }
        return groups;
    }

    /**
     * The group of one community as the building detail reads it (BuildingAggDetailActivity): its
     * house numbers after a first "全部" entry with the community's total.
     */
    private static JsonArray building(JsonArray groups, String community) {
        JsonArray named = new JsonArray();
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            if (group.get("group_name").getAsString().equals(community)) {
                JsonObject all = new JsonObject();
                all.addProperty("group_name", "全部");
                all.add("group_total", group.get("group_total"));
                JsonArray children = new JsonArray();
                children.add(all);
                children.addAll(group.getAsJsonArray("child_group_list"));
                group.add("child_group_list", children);
                named.add(group);
            }
        }
        return named;
    }

    /** TaskListResponse data: one page of the tasks, with their total. */
    static JsonObject listData(State state, List<JsonObject> tasks, Request r, int pageNo, int pageSize) {
        JsonArray list = new JsonArray();
        for (JsonObject task : Tasks.page(tasks, pageNo, pageSize)) {
            list.add(Tasks.view(state, task, r));
        }
        JsonObject data = new JsonObject();
        data.addProperty("task_total", tasks.size());
        data.addProperty("has_next_page", Tasks.hasNext(tasks, pageNo, pageSize));
        data.add("task_list", list);
        return data;
    }

    /** search_field holds one of phone (the sender's number or its tail), express_waybill, name, send_order_sn, pick_code. */
    private static JsonObject search(State state, JsonObject account, Request r) {
        JsonElement field = r.body().get("search_field");
        if (field == null || !field.isJsonObject() || field.getAsJsonObject().size() != 1) {
            throw Reply.fail(Reply.BAD_INPUT, "请输入搜索内容");
        }
        Map.Entry<String, JsonElement> entry = field.getAsJsonObject().entrySet().iterator().next();
        String text = entry.getValue().getAsString().trim();
        String key;
        switch (entry.getKey()) {
            case "phone":
                key = "sender_mobile";
                break;
            case "name":
                key = "sender_name";
                break;
            case "express_waybill":
            case "send_order_sn":
            case "pick_code":
                key = entry.getKey();
                break;
            default:
                throw Reply.fail(Reply.BAD_INPUT, "不支持的搜索类型 " + entry.getKey());
        }
        if (text.isEmpty()) {
            throw Reply.fail(Reply.BAD_INPUT, "请输入搜索内容");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject task : state.tasksOf(account)) {
            String value = task.has(key) ? task.get(key).getAsString() : "";
            if ("sender_mobile".equals(key) ? value.endsWith(text) : value.toUpperCase().contains(text.toUpperCase())) {
                found.add(task);
            }
        }
        return listData(state, found, r, Tasks.num(r, "page_no", 1), Tasks.num(r, "page_size", 10));
    }
}
