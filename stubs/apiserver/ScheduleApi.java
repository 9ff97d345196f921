package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Part of the API server stand-in: the dispatch orders of the courier's branch and the orgs below
 * it (schedule_orders; tab_type 2 waiting to be dispatched, the first tab of ScheduleOrderActivity
 * whose total is the waiting count it shows, 1 dispatched, what it opens on; schedule_type 1 fallback
 * order, 2 reported order), their search and a virtual number for the sender, the staff who can
 * take them (employees), the org tree (orgs, parent_org_id) and the dispatch itself: appointing an
 * order to an org below (and a postman there, who then has it as a pick-up task) or reporting it
 * to an org above, with a reason of schedule_reasons.
 */
public final class ScheduleApi implements ApiServer.Group {
    private static final String[] SERVER_KEYS = {"tab_type", "postman_id", "sender_mobile", "accept_time", "community_name",
            "house_no", "lng", "lat", "postman_report_reason", "dispatch"};
    /** The report reason a postman gives for a parcel too big to pick up. */
    private static final int TOO_BIG = 8;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(ApiServer.API + "/schedule/order/query", r -> {
            List<JsonObject> orders = visible(state, r.account());
            String tab = r.need("tab_type");
            String postman = r.str("postman_id");
            int type = Tasks.num(r, "schedule_type", -1);
            int time = Tasks.num(r, "pick_time_type", -1);
            long now = state.nowSeconds();
            orders.removeIf(o -> !Tasks.is(o, "tab_type", tab)
                    || postman != null && !postman.isEmpty() && !Tasks.is(o, "postman_id", postman)
                    || type != -1 && o.get("schedule_type").getAsInt() != type
                    || time == 1 && o.get("over_time_timestamp").getAsLong() > now
                    || time == 2 && !near(o, now));
            String sort = Tasks.num(r, "sort_field", 1) == 2 ? "accept_time" : "over_time_timestamp";
            orders.sort(Comparator.comparingLong(o -> o.get(sort).getAsLong()));
            return Reply.data(page(orders, r));
        });
        server.post(ApiServer.API + "/schedule/order/search", r -> {
            List<JsonObject> orders = visible(state, r.account());
            String mobile = r.str("mobile_suffix");
            String name = r.str("sender_name");
            String sn = r.str("mail_order_sn");
            if (empty(mobile) && empty(name) && empty(sn)) {
                throw Reply.fail(Reply.BAD_INPUT, "请输入搜索内容");
            }
            orders.removeIf(o -> !empty(mobile) && !o.get("sender_mobile").getAsString().endsWith(mobile.trim())
                    || !empty(name) && !o.get("sender_name").getAsString().contains(name.trim())
                    || !empty(sn) && !o.get("mail_order_sn").getAsString().toUpperCase().contains(sn.trim().toUpperCase()));
            return Reply.data(page(orders, r));
        });
        server.post(ApiServer.API + "/schedule/order/mobile/query", r -> {
            JsonObject order = order(state, r.account(), r.need("mail_order_sn"));
            if (!"1".equals(r.need("mobile_source"))) {
                throw Reply.fail(Reply.BAD_INPUT, "不支持的号码来源");
            }
            String extension = String.format("%04d", Long.parseLong(state.newId(2), 16) % 10000);
            System.out.println("[apiserver] virtual number " + state.data.get("schedule_virtual_number").getAsString()
                    + " ext " + extension + " -> " + order.get("sender_mobile").getAsString());
            JsonObject data = new JsonObject();
            data.add("virtual_number", state.data.get("schedule_virtual_number"));
            data.addProperty("extension_number", "," + extension);
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/emp/all_sub_accept/query", r -> {
            JsonObject account = r.account();
            JsonObject root = Tasks.org(state, account);
            String orgId = r.str("org_id");
            JsonObject org = orgId == null ? root : Tasks.orgIn(state, root, orgId);
            JsonArray list = new JsonArray();
            for (JsonObject employee : staff(state, org)) {
                JsonObject emp = employee.deepCopy();
                emp.addProperty("selected", false);
                emp.addProperty("modify_name_flag", 0);
                list.add(emp);
            }
            JsonObject data = new JsonObject();
            data.add("all_sub_accept_emp_list", list);
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/schedule/order/try/appoint", r -> {
            JsonObject order = dispatchable(state, r, "allow_appoint");
            JsonObject org = state.org(order.get("org_id"));
            JsonObject info = orgInfo(state, org);
            info.add("ship_id", org.get("ship_id"));
            info.addProperty("has_sub_org", Tasks.subtree(state, org).size() > 1);
            JsonObject data = new JsonObject();
            data.add("reason_list", reasons(state, "appoint").deepCopy());
            data.add("current_org_info", info);
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/schedule/order/try/report", r -> {
            JsonObject order = dispatchable(state, r, "allow_report");
            JsonArray above = new JsonArray();
            for (JsonObject org : superiors(state, state.org(order.get("org_id")))) {
                above.add(orgInfo(state, org));
            }
            JsonObject data = new JsonObject();
            data.add("reason_list", reasons(state, "report").deepCopy());
            data.add("super_org_info", above);
            data.addProperty("has_rpt_over_got_ability", order.has("postman_report_reason")
                    && order.get("postman_report_reason").getAsInt() == TOO_BIG);
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/schedule/order/appoint", r -> {
            JsonObject order = dispatchable(state, r, "allow_appoint");
            JsonObject reason = reason(state, "appoint", r.need("reason"));
            JsonObject target = Tasks.orgIn(state, state.org(order.get("org_id")), r.need("appoint_org_id"));
            String postmanId = r.str("appoint_postman_id");
            if (!empty(postmanId)) {
                JsonObject postman = Tasks.find(staff(state, target), "emp_id", postmanId, "所选机构没有该小件员");
                order.addProperty("postman_id", postmanId);
                order.add("postman_name", postman.get("emp_name"));
                order.add("postman_mobile", postman.get("mobile"));
                Tasks.create(state, postmanId, order);
            }
            order.add("org_id", target.get("org_id"));
            order.addProperty("appoint_time", new SimpleDateFormat("今天 HH:mm").format(new Date()));
            dispatched(order, reason, r.str("remark"));
            return Reply.ok();
        });
        server.post(ApiServer.API + "/schedule/order/report", r -> {
            JsonObject order = dispatchable(state, r, "allow_report");
            JsonObject reason = reason(state, "report", r.need("reason"));
            String target = r.need("report_org_id");
            JsonObject to = Tasks.find(superiors(state, state.org(order.get("org_id"))), "org_id", target, "上报机构不存在");
            order.add("org_id", to.get("org_id"));
            dispatched(order, reason, r.str("remark"));
            return Reply.ok();
        });
        server.post(ApiServer.API + "/org/sub/query", r -> {
            JsonObject org = Tasks.orgIn(state, Tasks.org(state, r.account()), r.need("org_id"));
            List<JsonObject> children = children(state, org);
            int pageNo = Tasks.num(r, "page_no", 1);
            int size = Tasks.num(r, "page_size", 20);
            JsonArray list = new JsonArray();
            for (JsonObject child : Tasks.page(children, pageNo, size)) {
                list.add(orgInfo(state, child));
            }
            JsonObject data = new JsonObject();
            data.add("sub_org_list", list);
            data.addProperty("sub_org_type_desc", children.isEmpty() ? "" : children.get(0).get("org_type_desc").getAsString());
            data.addProperty("has_more", Tasks.hasNext(children, pageNo, size));
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/org/all_sub/search", r -> {
            JsonObject root = Tasks.org(state, r.account());
            String parent = r.str("parent_org_id");
            JsonObject org = parent == null ? root : Tasks.orgIn(state, root, parent);
            String keyword = r.need("keyword");
            JsonArray hits = new JsonArray();
            for (JsonObject sub : Tasks.subtree(state, org)) {
                if (sub != org && (sub.get("org_name").getAsString().contains(keyword) || sub.get("org_code").getAsString().contains(keyword))) {
                    hits.add(orgInfo(state, sub));
                }
            }
            JsonObject data = new JsonObject();
            data.add("hit_org_list", hits);
            return Reply.data(data);
        });
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Deadline within the order's countdown window and not yet passed. */
    private static boolean near(JsonObject order, long now) {
        long left = order.get("over_time_timestamp").getAsLong() - now;
        return left > 0 && left <= order.get("countdown_timestamp").getAsLong();
    }

    /** The objects of the array that belong (org_id) to the org or one below it. */
    private static List<JsonObject> below(State state, JsonObject org, String key) {
        List<JsonObject> orgs = Tasks.subtree(state, org);
        return Tasks.where(state.array(key), item -> orgs.stream().anyMatch(o -> o.get("org_id").equals(item.get("org_id"))));
    }

    /** The staff (employees; those who left the branch are no longer there) of the org and below. */
    private static List<JsonObject> staff(State state, JsonObject org) {
        return below(state, org, "employees");
    }

    /** The orders of the caller's branch and the orgs below it. */
    private static List<JsonObject> visible(State state, JsonObject account) {
        return below(state, Tasks.org(state, account), "schedule_orders");
    }

    private static JsonObject order(State state, JsonObject account, String sn) {
        return Tasks.find(visible(state, account), "mail_order_sn", sn, "订单不存在");
    }

    /** The order of mail_order_sn, which must still allow this dispatch (allow_appoint / allow_report). */
    private static JsonObject dispatchable(State state, Request r, String allowed) {
        JsonObject order = order(state, r.account(), r.need("mail_order_sn"));
        if (!order.get(allowed).getAsBoolean()) {
            throw Reply.fail(Reply.BAD_INPUT, "allow_appoint".equals(allowed) ? "该订单不可指派" : "该订单不可上报");
        }
        return order;
    }

    private static void dispatched(JsonObject order, JsonObject reason, String remark) {
        JsonObject dispatch = new JsonObject();
        dispatch.add("reason", reason.get("code"));
        dispatch.addProperty("remark", remark == null ? "" : remark);
        order.add("dispatch", dispatch);
        order.addProperty("tab_type", 1);
        order.addProperty("allow_appoint", false);
        order.addProperty("allow_report", false);
    }

    private static JsonArray reasons(State state, String kind) {
        return state.data.getAsJsonObject("schedule_reasons").getAsJsonArray(kind);
    }

    private static JsonObject reason(State state, String kind, String code) {
        return Tasks.find(reasons(state, kind), "code", code, "未知的原因 " + code);
    }

    private static List<JsonObject> children(State state, JsonObject org) {
        List<JsonObject> children = Tasks.subtree(state, org);
        children.removeIf(o -> !o.get("parent_org_id").equals(org.get("org_id")));
        return children;
    }

    /** The orgs above, nearest first. */
    private static List<JsonObject> superiors(State state, JsonObject org) {
        List<JsonObject> above = new ArrayList<>();
        for (JsonObject parent = state.org(org.get("parent_org_id")); parent != null; parent = state.org(parent.get("parent_org_id"))) {
            above.add(parent);
        }
        return above;
    }

    /** An org as SubOrg / CurrentOrgInfo; sub_org_type is the type of the orgs below it (0: none). */
    private static JsonObject orgInfo(State state, JsonObject org) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"org_name", "org_code", "org_type_desc", "org_id", "org_type"}) {
            info.add(key, org.get(key));
        }
        List<JsonObject> below = children(state, org);
        info.add("sub_org_type", below.isEmpty() ? new JsonPrimitive(0) : below.get(0).get("org_type"));
        return info;
    }

    private static JsonObject page(List<JsonObject> orders, Request r) {
        int pageNo = Tasks.num(r, "page_no", 1);
        int size = Tasks.num(r, "page_size", 10);
        JsonArray list = new JsonArray();
        for (JsonObject order : Tasks.page(orders, pageNo, size)) {
            JsonObject view = order.deepCopy();
            for (String key : SERVER_KEYS) {
                view.remove(key);
            }
            list.add(view);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", orders.size());
        data.addProperty("has_next_page", Tasks.hasNext(orders, pageNo, size));
        data.add("list", list);
        return data;
    }
}
