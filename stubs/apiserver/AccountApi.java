package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Part of the API server stand-in: the account service (/sixers/api: password key, login,
 * verify codes, sign-up, forgotten password, password and mobile change) and the bind-new-mobile
 * calls of the API host. Passwords arrive RSA/PKCS1-encrypted with the server's key pair. After
 * three wrong passwords in a row a login needs an SMS code (40002003, code type 124); after five
 * codes to one mobile within ten minutes the next one needs the image check first (RiskApi).
 */
public final class AccountApi implements ApiServer.Group {
    static final String SIXERS = "/sixers/api";
    private static final int RISK_CHECK = 40002003;
    private static final int FAILS_BEFORE_RISK_CHECK = 3;

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(SIXERS + "/user/getPasswordPublicKey", r -> Reply.result(new JsonPrimitive(state.publicKeyBase64())));
        server.post(SIXERS + "/user/loginByMobile", r -> login(state, r));
        server.post(SIXERS + "/verifyCode/sendVerifyCode", r -> sendCode(state, r));
        server.post(SIXERS + "/user/register", r -> register(state, r));
        server.post(SIXERS + "/user/forgetPassword/check", r -> forgetCheck(state, r));
        server.post(SIXERS + "/user/forgetPassword/reset", r -> {
            JsonObject account = state.takeTicket(r.need("ticket"));
            setPassword(account, state.decryptPassword(r.need("encryptedPassword")));
            return Reply.ok();
        });
        server.post(SIXERS + "/user/modifyPassword", r -> {
            JsonObject account = r.account();
            state.checkCode(State.mobile(account), "127", r.need("mobileVerifyCode"));
            setPassword(account, state.decryptPassword(r.need("encryptedPassword")));
            return Reply.ok();
        });
        server.post(SIXERS + "/user/modifyMobile", r -> {
            JsonObject account = r.account();
            String newMobile = unusedMobile(state, r.need("newMobile"));
            state.checkCode(State.mobile(account), "125", r.need("oldMobileVerifyCode"));
            state.checkCode(newMobile, "126", r.need("newMobileVerifyCode"));
            state.setEmployeeField(account, "mobile", newMobile);
            return Reply.ok();
        });
        server.post(ApiServer.API + "/user/modifyMobile/smsCaptcha", r -> {
            r.account();
            String mobile = unusedMobile(state, r.need("mobile"));
            String check = state.imageCheckBeforeCode(mobile, r.verifyToken());
            if (check != null) {
                // the app reads this endpoint's verify token from the message (HttpUtils.isRiskResponse)
                return Reply.error(RiskApi.IMAGE_CHECK, check);
            }
            state.issueCode(mobile, "bind_mobile");
            return Reply.ok();
        });
        server.post(ApiServer.API + "/user/modifyMobile/checkVerifyCode", r -> {
            JsonObject account = r.account();
            String mobile = unusedMobile(state, r.need("mobile"));
            state.checkCode(mobile, "bind_mobile", r.need("verifyCode"));
            state.setEmployeeField(account, "mobile", mobile);
            return Reply.ok();
        });
    }

    private static JsonObject login(State state, Request r) {
        String mobile = r.need("mobile");
        JsonObject account = state.accountByMobile(mobile);
        if (account == null) {
            throw Reply.fail(Reply.BAD_INPUT, "手机号或密码错误");
        }
        String password = state.decryptPassword(r.need("encryptedPassword"));
        int fails = account.has("failed_logins") ? account.get("failed_logins").getAsInt() : 0;
        if (!password.equals(account.get("password").getAsString())) {
            account.addProperty("failed_logins", fails + 1);
            throw Reply.fail(Reply.BAD_INPUT, "手机号或密码错误");
        }
        if (fails >= FAILS_BEFORE_RISK_CHECK) {
            String code = r.str("mobileVerifyCode");
            if (code == null || code.isEmpty()) {
                throw Reply.fail(RISK_CHECK, "账号存在风险，请完成短信验证");
            }
            state.checkCode(mobile, "124", code);
        }
        account.addProperty("failed_logins", 0);
        JsonObject result = new JsonObject();
        result.add("userId", account.get("user_id"));
        result.addProperty("token", state.login(account));
        return Reply.result(result);
    }

    /** Types: 121 sign-up, 123 forgotten password, 124 login risk check, 125/126 old/new mobile, 127 password. */
    private static JsonObject sendCode(State state, Request r) {
        String mobile = checkFormat(r.need("mobile"));
        String type = r.need("type");
        switch (type) {
            case "121":
            case "126":
                unusedMobile(state, mobile);
                break;
            case "123":
            case "124":
                registered(state, mobile);
                break;
            case "125":
            case "127":
                if (!mobile.equals(State.mobile(r.account()))) {
                    throw Reply.fail(Reply.BAD_INPUT, "请使用当前绑定的手机号");
                }
                break;
            default:
                throw Reply.fail(Reply.BAD_INPUT, "不支持的验证码类型");
        }
        String check = state.imageCheckBeforeCode(mobile, r.verifyToken());
        if (check != null) {
            JsonObject reply = Reply.error(RiskApi.IMAGE_CHECK, "请先完成图形验证");
            JsonObject token = new JsonObject();
            token.addProperty("verifyAuthToken", check);
            reply.add("result", token);
            return reply;
        }
        state.issueCode(mobile, type);
        JsonObject result = new JsonObject();
        result.addProperty("sign", state.newId(8));
        return Reply.result(result);
    }

    private static JsonObject register(State state, Request r) {
        String mobile = unusedMobile(state, r.need("mobile"));
        state.checkCode(mobile, "121", r.need("mobileVerifyCode"));
        String password = state.decryptPassword(r.need("encryptedPassword"));
        JsonArray accounts = state.array("accounts");
        long userId = 0;
        long empId = 0;
        for (JsonElement a : accounts) {
            userId = Math.max(userId, a.getAsJsonObject().get("user_id").getAsLong());
            empId = Math.max(empId, a.getAsJsonObject().getAsJsonObject("emp_info").get("emp_id").getAsLong());
        }
        for (JsonElement e : state.array("employees")) {
            empId = Math.max(empId, e.getAsJsonObject().get("emp_id").getAsLong());
        }
        JsonObject empInfo = new JsonObject();
        empInfo.addProperty("emp_name", "");
        empInfo.addProperty("mobile", mobile);
        empInfo.addProperty("emp_id", empId + 1);
        empInfo.addProperty("modify_name_flag", 0);
        JsonObject waybill = new JsonObject();
        waybill.addProperty("waybill_status_code", 0);
        waybill.addProperty("waybill_balance", 0);
        JsonObject account = new JsonObject();
        account.addProperty("user_id", String.valueOf(userId + 1));
        account.addProperty("password", password);
        account.addProperty("person_auth", false);
        account.add("emp_info", empInfo);
        account.add("waybill_account", waybill);
        accounts.add(account);
        return Reply.ok();
    }

    private static JsonObject forgetCheck(State state, Request r) {
        String mobile = r.need("mobile");
        JsonObject account = registered(state, mobile);
        state.checkCode(mobile, "123", r.need("mobileVerifyCode"));
        String name = account.getAsJsonObject("emp_info").get("emp_name").getAsString();
        if (!UserApi.realNameVerified(account) || !name.equals(r.need("realName"))
                || !account.get("id_no").getAsString().equalsIgnoreCase(r.need("idCardNumber"))) {
            throw Reply.fail(Reply.BAD_INPUT, "姓名或身份证号与账号实名信息不一致");
        }
        JsonObject result = new JsonObject();
        result.addProperty("ticket", state.issueTicket(account));
        result.addProperty("fuzzyMobile", mobile.substring(0, 3) + "****" + mobile.substring(7));
        result.addProperty("fuzzyName", "*" + name.substring(1));
        return Reply.result(result);
    }

    private static void setPassword(JsonObject account, String password) {
        if (password.isEmpty()) {
            throw Reply.fail(Reply.BAD_INPUT, "密码不能为空");
        }
        account.addProperty("password", password);
        account.addProperty("failed_logins", 0);
    }

    private static String checkFormat(String mobile) {
        if (!mobile.matches("1\\d{10}")) {
            throw Reply.fail(Reply.BAD_INPUT, "请填写正确的手机号");
        }
        return mobile;
    }

    private static JsonObject registered(State state, String mobile) {
        JsonObject account = state.accountByMobile(mobile);
        if (account == null) {
            throw Reply.fail(Reply.NOT_FOUND, "该手机号未注册");
        }
        return account;
    }

    private static String unusedMobile(State state, String mobile) {
        checkFormat(mobile);
        if (state.accountByMobile(mobile) != null) {
            throw Reply.fail(Reply.BAD_INPUT, "该手机号已注册");
        }
        return mobile;
    }
}
