package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the API server stand-in: the mall pick-up tasks of the courier's branch (mall_tasks,
 * branch_id = the org; only a branch in the mall gray has them). show_status: 0 waiting for
 * pick-up, 1 picked and waiting for the weight check, 3 cancelled, 4 done (mall/constant/
 * TaskStatus). The status chips are mall_tabs, their index being the status the app sends; the
 * "done" page asks for 4 and lists cancelled ones too. A batch pick moves waiting tasks to the
 * weight check (with a waybill), the weight check finishes them.
 */
public final class MallApi implements ApiServer.Group {
    private static final String MALL = ApiServer.API + "/kiana/mall/delivery";
    private static final int WAIT_PICK = 0;
    private static final int WAIT_CHECK = 1;
    private static final int CANCELED = 3;
    private static final int TERMINAL = 4;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(MALL + "/attention/count", r -> {
            int count = withStatus(state, branch(state, r), WAIT_PICK).size();
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            result.addProperty("over_count", count > 9);
            return Reply.result(result);
        });
        server.post(MALL + "/task/tab", r -> {
            branch(state, r);
            JsonObject result = new JsonObject();
            result.add("tab_list", state.array("mall_tabs").deepCopy());
            return Reply.result(result);
        });
        server.post(MALL + "/task/list", r -> {
            JsonObject org = branch(state, r);
            int status = Tasks.num(r, "show_status", -1);
            List<JsonObject> tasks;
            if (status == TERMINAL) {
                tasks = withStatus(state, org, TERMINAL);
                tasks.addAll(withStatus(state, org, CANCELED));
                tasks.sort(Comparator.comparingLong((JsonObject t) -> t.get("end_time_stamp").getAsLong()).reversed());
            } else if (status == WAIT_PICK || status == WAIT_CHECK) {
                tasks = withStatus(state, org, status);
                tasks.sort(Comparator.comparingLong(t -> t.get("end_time_stamp").getAsLong()));
            } else {
                throw Reply.fail(Reply.BAD_INPUT, "未知的任务状态 " + r.str("show_status"));
            }
            return Reply.result(page(tasks, r));
        });
        server.post(MALL + "/search/task", r -> {
            JsonObject org = branch(state, r);
            List<JsonObject> found = new ArrayList<>();
            String[] keys = {"mobile_subFix", "sender_contact", "receipt_sn", "pick_code", "waybill_code"};
            String key = null;
            for (String k : keys) {
                key = key == null && r.str(k) != null && !r.str(k).trim().isEmpty() ? k : key;
            }
            if (key == null) {
                throw Reply.fail(Reply.BAD_INPUT, "请输入搜索内容");
            }
            String text = r.str(key).trim().toUpperCase();
            for (JsonObject task : withStatus(state, org, -1)) {
                String value = task.get("mobile_subFix".equals(key) ? "sender_mobile" : key).getAsString().toUpperCase();
                if ("mobile_subFix".equals(key) ? value.endsWith(text) : value.contains(text)) {
                    found.add(task);
                }
            }
            return Reply.result(page(found, r));
        });
        server.post(MALL + "/single/task", r -> Reply.result(view(task(state, branch(state, r), r.need("receipt_sn")))));
        server.post(MALL + "/batch/agg/query", r -> {
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            int status = Tasks.num(r, "show_status", -1);
            if (status < 0) {
                throw Reply.fail(Reply.BAD_INPUT, "缺少参数 show_status");
            }
            List<JsonObject> tasks = withStatus(state, branch(state, r), status);
            tasks.sort(Comparator.comparingLong(t -> t.get("end_time_stamp").getAsLong()));
            for (JsonObject task : tasks) {
                JsonObject group = groups.get(task.get("sender_address").getAsString() + "\n" + task.get("sender_contact").getAsString());
                if (group == null) {
                    group = new JsonObject();
                    for (String k : new String[]{"branch_id", "sender_address", "sender_contact", "end_time_stamp", "pick_time_range"}) {
                        group.add(k, task.get(k));
                    }
                    group.add("receipt_sn_list", new JsonArray());
                    groups.put(task.get("sender_address").getAsString() + "\n" + task.get("sender_contact").getAsString(), group);
                }
                group.getAsJsonArray("receipt_sn_list").add(task.get("receipt_sn"));
            }
            JsonObject result = new JsonObject();
            result.add("task_agg_list", Tasks.array(new ArrayList<>(groups.values())));
            return Reply.result(result);
        });
        server.post(MALL + "/batch/agg/detail/list", r -> {
            JsonObject org = branch(state, r);
            JsonArray details = new JsonArray();
            for (String sn : Tasks.strings(r, "receipt_sn_list")) {
                JsonObject task = task(state, org, sn);
                JsonObject detail = new JsonObject();
                for (String k : new String[]{"branch_id", "receipt_sn", "show_status", "show_status_desc", "pick_code",
                        "waybill_code", "receiver_address", "tag_list", "jump_url"}) {
                    detail.add(k, task.get(k).deepCopy());
                }
                details.add(detail);
            }
            JsonObject result = new JsonObject();
            result.add("task_agg_detail_list", details);
            return Reply.result(result);
        });
        server.post(MALL + "/batch/pick", r -> {
            JsonObject org = branch(state, r);
            for (JsonObject task : batch(state, org, r, WAIT_PICK)) {
                if (task.get("waybill_code").getAsString().isEmpty()) {
                    task.addProperty("ship_code", org.get("ship_code").getAsString());
                    task.addProperty("waybill_code", org.get("ship_code").getAsString() + "99" + task.get("receipt_sn").getAsString().replaceAll("\\D", "")
                            + String.format("%04d", state.nowSeconds() % 10000));
                }
                setStatus(state, task, WAIT_CHECK);
            }
            return Reply.ok();
        });
        server.post(MALL + "/batch/check/weight", r -> {
            JsonObject org = branch(state, r);
            int weight = Tasks.num(r, "real_weight", 0);
            if (weight <= 0) {
                throw Reply.fail(Reply.BAD_INPUT, "请输入正确的重量");
            }
            for (JsonObject task : batch(state, org, r, WAIT_CHECK)) {
                task.addProperty("real_weight", weight);
                task.addProperty("complete_time", new SimpleDateFormat("今天 HH:mm").format(new Date()));
                setStatus(state, task, TERMINAL);
            }
            return Reply.ok();
        });
        server.post(MALL + "/add/remark", r -> {
            JsonObject task = task(state, branch(state, r), r.need("receipt_sn"));
            task.addProperty("remark", r.str("remark_info") == null ? "" : r.str("remark_info").trim());
            return Reply.ok();
        });
        server.post(MALL + "/sender/mobile", r -> {
            JsonObject task = task(state, branch(state, r), r.need("receipt_sn"));
            JsonObject result = new JsonObject();
            result.add("mobile", task.get("sender_mobile"));
            return Reply.result(result);
        });
    }

    /**
     * The caller's branch, which must be in the mall gray; a branch_id sent must be it (an
     * unknown branch otherwise).
     */
    private static JsonObject branch(State state, Request r) {
        JsonObject org = Tasks.org(state, r.account());
        if (!org.has("mall_gray") || !org.get("mall_gray").getAsBoolean()) {
            throw Reply.fail(Reply.BAD_INPUT, "您的网点未开通商城揽收");
        }
        String branch = r.str("branch_id");
        if (branch != null && !branch.equals(org.get("org_id").getAsString())) {
            throw Reply.fail(Reply.NOT_FOUND, "网点不存在");
        }
        return org;
    }

    /** The branch's tasks with this show_status (any status for -1). */
    private static List<JsonObject> withStatus(State state, JsonObject org, int status) {
        return Tasks.where(state.array("mall_tasks"), task -> task.get("branch_id").equals(org.get("org_id"))
                && (status == -1 || task.get("show_status").getAsInt() == status));
    }

    private static JsonObject task(State state, JsonObject org, String receiptSn) {
        return Tasks.find(withStatus(state, org, -1), "receipt_sn", receiptSn, "订单不存在：" + receiptSn);
    }

    /** The tasks of receipt_sn_list, all of which must have the status; else nothing changes. */
    private static List<JsonObject> batch(State state, JsonObject org, Request r, int status) {
        List<JsonObject> tasks = new ArrayList<>();
        for (String sn : Tasks.strings(r, "receipt_sn_list")) {
            JsonObject task = task(state, org, sn);
            if (task.get("show_status").getAsInt() != status) {
                throw Reply.fail(Reply.BAD_INPUT, "订单" + sn + "状态已变化，请刷新后重试");
            }
            tasks.add(task);
        }
        if (tasks.isEmpty()) {
            throw Reply.fail(Reply.BAD_INPUT, "请选择订单");
        }
        return tasks;
    }

    private static void setStatus(State state, JsonObject task, int status) {
        task.addProperty("show_status", status);
        task.add("show_status_desc", state.data.getAsJsonObject("mall_status_desc").get(String.valueOf(status)));
    }

    /** The task as the app reads it (TaskListResponse2.TaskDetail): without the sender's number. */
    private static JsonObject view(JsonObject task) {
        JsonObject view = task.deepCopy();
        view.remove("sender_mobile");
        view.remove("real_weight");
        return view;
    }

    private static JsonObject page(List<JsonObject> tasks, Request r) {
        int pageNo = Tasks.num(r, "page", 1);
        int size = Tasks.num(r, "size", 10);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject task : Tasks.page(tasks, pageNo, size)) {
            views.add(view(task));
        }
        JsonObject result = new JsonObject();
        result.addProperty("has_next_page", Tasks.hasNext(tasks, pageNo, size));
        result.addProperty("page_no", pageNo);
        result.addProperty("page_size", size);
        result.addProperty("total_count", tasks.size());
        result.add("result_list", Tasks.array(views));
        return result;
    }
}
