package com.valdanor.testing;

import com.google.gson.JsonObject;
import com.valdanor.foundation.basekit.config.AppContext;

import apiserver.ApiServer;

/**
 * The API server stand-in (stubs/apiserver) with its data file's courier signed in: the token that
 * the stand-in issues goes to the app's account manager, as LoginActivity stores it after a login.
 */
public final class Courier {
    public static final String MOBILE = "13800138000";
    public static final String PASSWORD = "Deliver2026";

    private Courier() {
    }

    /** Starts the stand-in and signs the courier in; ApiServer.stop() ends it. */
    public static ApiServer signIn() throws Exception {
        return signIn(MOBILE);
    }

    /** Starts the stand-in and signs in the account of the data file with this mobile. */
    public static ApiServer signIn(String mobile) throws Exception {
        ApiServer api = ApiServer.start();
        signIn(api, mobile);
        return api;
    }

    /** Signs in the account of the data file with this mobile at the running stand-in. */
    public static void signIn(ApiServer api, String mobile) {
        synchronized (api.state()) {
            JsonObject account = api.state().accountByMobile(mobile);
            AppContext.getInstance().getAccountManager().setLoginInfo(api.state().login(account),
                    account.get("user_id").getAsString());
        }
    }

    /** Waits for the code the stand-in sends by SMS to this mobile for this type, and reads it. */
    public static String smsCode(ApiServer api, String mobile, String type) {
        String[] code = new String[1];
        ShownViews.waitFor(() -> {
            synchronized (api.state()) {
                return (code[0] = api.state().issuedCode(mobile, type)) != null;
            }
        });
        return code[0];
    }
}
