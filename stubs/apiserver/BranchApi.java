package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: a courier's branch (site): the invitation to join one, joining
 * (6003 once the invitation has expired) and leaving, with its conditions: unfinished tasks block
 * it (6005), and so does a used-up number of leaves (7094, the branch's leave_limit).
 */
public final class BranchApi implements ApiServer.Group {
    private static final String SITE = ApiServer.API + "/site";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(SITE + "/invite/info", r -> {
            JsonObject account = r.account();
            JsonObject data = new JsonObject();
            JsonObject invitation = invitation(state, State.mobile(account));
            if (invitation != null) {
                JsonObject org = state.org(invitation.get("org_id"));
                data.add("invitee_name", invitation.get("invitee_name"));
                data.add("invitee_no", invitation.get("invitee_no"));
                data.add("site_name", org.get("org_name"));
                data.add("express_name", org.get("express_name"));
                data.addProperty("site_invite_expire_flag", expired(state, invitation) ? 1 : 0);
            }
            return Reply.data(data);
        });
        server.post(SITE + "/confirm/join", r -> join(state, r.account()));
        server.get(SITE + "/leave/condition/check", r -> {
            JsonObject account = r.account();
            JsonObject org = joinedOrg(state, account);
            JsonObject data = new JsonObject();
            data.addProperty("waybill_balance_zero_flag", HomeApi.waybill(account).get("waybill_balance").getAsInt() == 0 ? 1 : 0);
            data.addProperty("resign_times_pass_flag", leavesUsed(account) + 1 < org.get("leave_limit").getAsInt() ? 1 : 0);
            return Reply.data(data);
        });
        server.post(SITE + "/leave", r -> leave(state, r.account()));
    }

    /** The invitation (valid or expired) waiting for this mobile, with its org_id; null if none. */
    static JsonObject invitation(State state, String mobile) {
        for (JsonElement org : state.array("orgs")) {
            JsonArray invitations = org.getAsJsonObject().getAsJsonArray("invitations");
            for (int i = 0; invitations != null && i < invitations.size(); i++) {
                JsonObject invitation = invitations.get(i).getAsJsonObject();
                if (invitation.get("mobile").getAsString().equals(mobile)) {
                    JsonObject found = invitation.deepCopy();
                    found.add("org_id", org.getAsJsonObject().get("org_id"));
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean expired(State state, JsonObject invitation) {
        return invitation.get("expire_time").getAsLong() < state.nowSeconds();
    }

    private static JsonObject join(State state, JsonObject account) {
        if (state.org(account.get("org_id")) != null) {
            throw Reply.fail(Reply.BAD_INPUT, "您已加入网点");
        }
        String mobile = State.mobile(account);
        JsonObject invitation = invitation(state, mobile);
        if (invitation == null) {
            throw Reply.fail(Reply.NOT_FOUND, "暂无网点邀请");
        }
        if (expired(state, invitation)) {
            throw Reply.fail(6003, "邀请已过期，请联系网点重新邀请");
        }
        if (!UserApi.realNameVerified(account)) {
            throw Reply.fail(Reply.BAD_INPUT, "请先完成实名认证");
        }
        JsonObject org = state.org(invitation.get("org_id"));
        JsonArray invitations = org.getAsJsonArray("invitations");
        for (int i = invitations.size() - 1; i >= 0; i--) {
            if (invitations.get(i).getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
                invitations.remove(i);
            }
        }
        JsonObject empInfo = account.getAsJsonObject("emp_info");
        account.add("org_id", org.get("org_id"));
        empInfo.add("org_id", org.get("org_id"));
        if (!account.has("company_info")) {
            JsonObject company = new JsonObject();
            company.addProperty("emp_no", "KD" + empInfo.get("emp_id").getAsString());
            company.addProperty("job_name", "快递员");
            account.add("company_info", company);
        }
        JsonObject employee = new JsonObject();
        for (String key : new String[]{"emp_name", "emp_id", "org_id", "mobile", "sex"}) {
            if (empInfo.has(key)) {
                employee.add(key, empInfo.get(key));
            }
        }
        state.array("employees").add(employee);
        return Reply.ok();
    }

    private static JsonObject leave(State state, JsonObject account) {
        JsonObject org = joinedOrg(state, account);
        for (JsonObject task : state.tasksOf(account)) {
            if (!state.finished(task)) {
                throw Reply.fail(6005, "您还有未完成的揽收任务，请处理后再退出网点");
            }
        }
        if (leavesUsed(account) >= org.get("leave_limit").getAsInt()) {
            throw Reply.fail(7094, "退出网点次数已用完，请联系网点处理");
        }
        JsonElement empId = account.getAsJsonObject("emp_info").get("emp_id");
        JsonArray employees = state.array("employees");
        for (int i = employees.size() - 1; i >= 0; i--) {
            if (employees.get(i).getAsJsonObject().get("emp_id").equals(empId)) {
                employees.remove(i);
            }
        }
        account.remove("org_id");
        account.getAsJsonObject("emp_info").remove("org_id");
        account.addProperty("leaves_used", leavesUsed(account) + 1);
        return Reply.ok();
    }

    private static JsonObject joinedOrg(State state, JsonObject account) {
        JsonObject org = state.org(account.get("org_id"));
        if (org == null) {
            throw Reply.fail(Reply.BAD_INPUT, "您尚未加入网点");
        }
        return org;
    }

    private static int leavesUsed(JsonObject account) {
        return account.has("leaves_used") ? account.get("leaves_used").getAsInt() : 0;
    }
}
