package apiserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Part of the API server stand-in: the scan screen (station/ScanBindActivity). Binding a station:
 * the pages that the app opens for a scanned station code of the stations list (serving the
 * courier's express company, identity_ship_code) or for a manual search. Accepting a mail order:
 * the tutorial shown until the courier's first accept, and the accept itself, which makes the
 * scanned order of mail_orders (one of the courier's branch, not yet taken) a task of the courier
 * and answers its detail page.
 */
public final class StationApi implements ApiServer.Group {

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post("/api/express_theseus/courier/relationship/station/pages", r -> {
            r.account();
            String ship = r.need("identity_ship_code");
            String code = r.str("station_code");
            JsonObject data = new JsonObject();
            data.addProperty("manual_search_page", "perfect_info_page");
            data.addProperty("scan_code_success_page", "");
            if (code != null && !code.trim().isEmpty()) {
                JsonObject station = Tasks.find(state.array("stations"), "station_code", code.trim(), "未找到该驿站，请手动搜索");
                if (!station.getAsJsonArray("ship_codes").contains(new JsonPrimitive(ship))) {
                    throw Reply.fail(Reply.BAD_INPUT, "该驿站暂不支持您所在的快递公司");
                }
                data.addProperty("scan_code_success_page", "station_info?station_code=" + code.trim());
            }
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/task/accept/pre/check", r -> {
            JsonObject account = r.account();
            JsonObject data = new JsonObject();
            data.addProperty("show_tutorial_flag", accepted(state, account) == 0);
            data.add("tutorial_content", state.data.get("accept_tutorial_image"));
            return Reply.data(data);
        });
        server.post(ApiServer.API + "/task/accept", r -> {
            JsonObject account = r.account();
            JsonObject org = Tasks.org(state, account);
            String sn = r.need("mail_order_sn");
            JsonObject order = Tasks.find(state.array("mail_orders"), "mail_order_sn", sn, "寄件单不存在");
            if (order.has("task_id")) {
                throw Reply.fail(Reply.BAD_INPUT, "该寄件单已被接单");
            }
            if (!order.get("org_id").equals(org.get("org_id"))) {
                throw Reply.fail(Reply.BAD_INPUT, "该寄件单不属于您的网点");
            }
            JsonObject task = Tasks.create(state, Tasks.empId(account), order);
            order.add("task_id", task.get("task_id"));
            order.addProperty("accepted_by", Tasks.empId(account));
            JsonObject data = new JsonObject();
            data.add("task_detail_url", task.get("detail_url"));
            return Reply.data(data);
        });
    }

    /** How many mail orders the courier has taken by scan. */
    private static int accepted(State state, JsonObject account) {
        return Tasks.where(state.array("mail_orders"), order -> Tasks.is(order, "accepted_by", Tasks.empId(account))).size();
    }
}
