package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the logged-in courier (user info, the "mine" tab's details,
 * the delivery code check), real-name authentication and renaming, and the push device records.
 * The real service's face checks are web pages that can't be had: here the name and id number
 * are checked against the account at once and the app is sent on to its next screen; an account
 * whose check includes the face (auth_type other than 1) is sent to the face-check page
 * (face_check_url) as the real service sends it, the check already done.
 */
public final class UserApi implements ApiServer.Group {
    private static final String USER = ApiServer.API + "/user";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(USER + "/info", r -> Reply.data(info(state, r.account())));
        server.get(USER + "/center/details", r -> Reply.data(centerDetails(state, r.account())));
        server.post(USER + "/delivery/code/show/check", r -> {
            JsonObject code = r.account().getAsJsonObject("delivery_code_info");
            if (code == null || !code.get("show_flag").getAsBoolean()
                    || !code.get("delivery_biz_type").getAsString().equals(r.str("delivery_biz_type"))) {
                throw Reply.fail(Reply.BAD_INPUT, "暂未开通派件码");
            }
            return Reply.ok();
        });
        // AuthUtils routes jump_url as a route name and hands the scene on itself
        server.post(USER + "/authenticate/check", r -> Reply.data(authGate(r.account(), "authentication_page")));
        server.post(USER + "/authenticate", r -> {
            JsonObject account = r.account();
            String idNo = r.need("id_no").toUpperCase();
            if (!idNo.matches("\\d{17}[\\dX]")) {
                throw Reply.fail(Reply.BAD_INPUT, "请输入正确的身份证号");
            }
            if (account.has("id_no") && !account.get("id_no").getAsString().equalsIgnoreCase(idNo)) {
                throw Reply.fail(Reply.BAD_INPUT, "身份证号与已认证信息不一致");
            }
            account.addProperty("id_no", idNo);
            account.addProperty("person_auth", true);
            state.setEmployeeField(account, "emp_name", r.need("user_name"));
            JsonObject data = new JsonObject();
            data.addProperty("authenticate_url", "1".equals(authType(account)) ? "" : state.data.get("face_check_url").getAsString());
            return Reply.data(data);
        });
        server.post(USER + "/modifyName/check", r -> Reply.data(renameCheck(r.account())));
        server.post(USER + "/modifyName/faceAuth", r -> {
            JsonObject account = r.account();
            if (!realNameVerified(account) || !account.get("id_no").getAsString().equalsIgnoreCase(r.need("id_no"))) {
                throw Reply.fail(Reply.BAD_INPUT, "身份证号与已认证信息不一致");
            }
            state.setEmployeeField(account, "emp_name", r.need("new_name"));
            JsonObject data = new JsonObject();
            data.addProperty("face_url", "personal_info_activity");
            return Reply.data(data);
        });
        server.post(USER + "/modifyMobile/faceAuth", r -> {
            JsonObject account = r.account();
            return Reply.data(authGate(account, realNameVerified(account) ? "update_mobile"
                    : "authentication_page?scene=" + r.str("scene")));
        });
        server.post(USER + "/reportDeviceInfo", r -> {
            JsonObject account = r.account();
            if (!account.has("devices")) {
                account.add("devices", new JsonObject());
            }
            // keyed by the phone maker's push channel; "" where the ROM is not recognised (PushOsUtil)
            JsonObject device = r.body().deepCopy();
            device.remove("manufacturer");
            account.getAsJsonObject("devices").add(r.str("manufacturer") == null ? "" : r.str("manufacturer"), device);
            return Reply.ok();
        });
        server.post(USER + "/unbindDeviceInfo", r -> {
            JsonObject devices = r.account().getAsJsonObject("devices");
            if (devices != null && r.str("manufacturer") != null) {
                devices.remove(r.str("manufacturer"));
            }
            return Reply.ok();
        });
    }

    static boolean realNameVerified(JsonObject account) {
        return account.has("person_auth") && account.get("person_auth").getAsBoolean();
    }

    /** data{emp_info, biz_info, company_info, ...} as UserInfoResponse reads it. */
    static JsonObject info(State state, JsonObject account) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"emp_info", "delivery_code_info", "sms_info", "post_info", "course_module_info",
                "platform_contact_info", "logout_url"}) {
            if (account.has(key)) {
                data.add(key, account.get(key).deepCopy());
            }
        }
        JsonObject org = state.org(account.get("org_id"));
        boolean verified = realNameVerified(account);
        JsonObject biz = new JsonObject();
        biz.addProperty("person_auth_flag", verified ? 1 : 0);
        biz.addProperty("join_org_flag", org != null ? 1 : 0);
        biz.addProperty("waybill_open_flag", HomeApi.waybillStatus(account) == 20 ? 1 : 0);
        // the branch's main account is the employee its main_emp_id names
        biz.addProperty("main_account_flag", org != null && org.has("main_emp_id")
                && org.get("main_emp_id").equals(account.getAsJsonObject("emp_info").get("emp_id")) ? 1 : 0);
        if (verified) {
            biz.addProperty("site_invite_flag", BranchApi.invitation(state, State.mobile(account)) != null ? 1 : 0);
        }
        data.add("biz_info", biz);
        // no company_info without a branch: the app reads its presence as "joined one"
        if (org != null) {
            JsonObject company = new JsonObject();
            if (account.has("company_info")) {
                company = account.getAsJsonObject("company_info").deepCopy();
            }
            company.add("site_name", org.get("org_name"));
            company.add("express_name", org.get("express_name"));
            data.add("company_info", company);
        }
        return data;
    }

    /**
     * The "mine" tab's entries (user_center, the same for every account) with what is the
     * account's own: its wallet, its SMS account, whether its station is filled in.
     */
    private static JsonObject centerDetails(State state, JsonObject account) {
        JsonObject data = state.data.getAsJsonObject("user_center").deepCopy();
        // the stripe asks for the station information until it is filled in, as the home tip does
        data.getAsJsonObject("stripe_info").addProperty("show_flag", !account.has("station"));
        if (account.has("wallet_info")) {
            data.add("wallet_info", account.get("wallet_info").deepCopy());
        }
        if (data.has("item_list")) {
            for (JsonElement element : data.getAsJsonArray("item_list")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject itemData = new JsonObject();
                if (item.get("code").getAsInt() == 10 && account.has("sms_info")) {
                    itemData.add("sms_status", account.getAsJsonObject("sms_info").get("sms_status"));
                    itemData.add("sms_account_url", account.getAsJsonObject("sms_info").get("sms_account_url"));
                } else if (item.get("code").getAsInt() == 50) {
                    // the station's own page opens once its information is filled in (post/info/perfect)
                    itemData.addProperty("open_flag", account.has("station"));
                }
                item.add("data", itemData);
            }
        }
        return data;
    }

    /** data{need_auth, auth_type, jump_url}: real-name authentication first, else where to go on. */
    private static JsonObject authGate(JsonObject account, String next) {
        JsonObject data = new JsonObject();
        data.addProperty("need_auth", !realNameVerified(account));
        data.addProperty("auth_type", authType(account));
        data.addProperty("jump_url", next);
        return data;
    }

    /** How the account's real-name check is done: "1" the form alone, else the form and the face check. */
    private static String authType(JsonObject account) {
        return account.has("auth_type") ? account.get("auth_type").getAsString() : "1";
    }

    /**
     * A rename needs real-name authentication and no bound bank card; only emp_info.modify_name_flag
     * 1 allows it (the app offers the rename only then).
     */
    private static JsonObject renameCheck(JsonObject account) {
        JsonObject data = new JsonObject();
        boolean cardBound = account.has("bank_card_bound") && account.get("bank_card_bound").getAsBoolean();
        boolean locked = account.getAsJsonObject("emp_info").get("modify_name_flag").getAsInt() != 1;
        data.addProperty("pass_flag", realNameVerified(account) && !cardBound && !locked);
        data.addProperty("reject_reason", cardBound ? "bind_bank_card" : !realNameVerified(account) ? "not_authenticated" : locked ? "locked" : "");
        data.addProperty("jump_url", cardBound ? "" : "authentication_page");
        return data;
    }
}
