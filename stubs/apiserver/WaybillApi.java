package apiserver;

import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the courier's electronic waybill account (waybill_account;
 * status 0 not open, 10 under review, 20 open, 30 refused). Applying needs a branch: one that opens
 * accounts at once (waybill_auto_open) answers 20, any other leaves the application at 10 for the
 * branch to review. An open account keeps a low-balance alarm under a threshold.
 */
public final class WaybillApi implements ApiServer.Group {
    static final int OPEN = 20;
    private static final int NOT_OPEN = 0;
    private static final int REVIEW = 10;
    private static final int REFUSED = 30;
    private static final String WAYBILL = ApiServer.API + "/waybill";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(WAYBILL + "/page", r -> {
            JsonObject account = r.account();
            JsonObject waybill = HomeApi.waybill(account);
            JsonObject org = state.org(account.get("org_id"));
            JsonObject data = status(state, account);
            data.add("site_name", org == null ? null : org.get("org_name"));
            data.add("express_name", org == null ? null : org.get("express_name"));
            data.add("waybill_balance", waybill.get("waybill_balance"));
            int alarm = waybill.has("balance_alarm") ? waybill.get("balance_alarm").getAsInt() : 0;
            int threshold = waybill.has("balance_threshold") ? waybill.get("balance_threshold").getAsInt() : 0;
            data.addProperty("balance_alarm", alarm);
            data.addProperty("balance_threshold", threshold);
            data.addProperty("balance_content", alarm == 1 && waybill.get("waybill_balance").getAsInt() < threshold
                    ? "面单余额不足" + threshold + "单，请联系网点充值" : "");
            return Reply.data(data);
        });
        server.post(WAYBILL + "/balance/set", r -> {
            JsonObject account = r.account();
            if (HomeApi.waybillStatus(account) != OPEN) {
                throw Reply.fail(Reply.BAD_INPUT, "电子面单未开通");
            }
            int threshold = number(r, "balance_threshold");
            int alarm = number(r, "alarm_flag");
            if (threshold < 0 || alarm != 0 && alarm != 1) {
                throw Reply.fail(Reply.BAD_INPUT, "预警设置有误");
            }
            HomeApi.waybill(account).addProperty("balance_threshold", threshold);
            HomeApi.waybill(account).addProperty("balance_alarm", alarm);
            return Reply.ok();
        });
        server.post(WAYBILL + "/account/open", r -> {
            JsonObject account = r.account();
            int status = HomeApi.waybillStatus(account);
            if (status == REVIEW) {
                throw Reply.fail(Reply.BAD_INPUT, "开通申请审核中，请联系网点审核");
            }
            if (status == NOT_OPEN || status == REFUSED) {
                JsonObject org = state.org(account.get("org_id"));
                if (org == null) {
                    throw Reply.fail(Reply.BAD_INPUT, "请先加入网点");
                }
                boolean auto = org.has("waybill_auto_open") && org.get("waybill_auto_open").getAsBoolean();
                HomeApi.waybill(account).addProperty("waybill_status_code", auto ? OPEN : REVIEW);
            }
            return Reply.data(status(state, account));
        });
    }

    /** data{waybill_status_code, waybill_status_desc} of the account. */
    private static JsonObject status(State state, JsonObject account) {
        int code = HomeApi.waybillStatus(account);
        JsonObject data = new JsonObject();
        data.addProperty("waybill_status_code", code);
        data.add("waybill_status_desc", state.data.getAsJsonObject("waybill_status_desc").get(String.valueOf(code)));
        return data;
    }

    private static int number(Request r, String name) {
        String value = r.need(name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw Reply.fail(Reply.BAD_INPUT, name + " 须为整数：" + value);
        }
    }
}
