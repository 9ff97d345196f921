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
        ApiServer api = ApiServer.start();
        synchronized (api.state()) {
            JsonObject courier = api.state().accountByMobile(MOBILE);
            AppContext.getInstance().getAccountManager().setLoginInfo(api.state().login(courier),
                    courier.get("user_id").getAsString());
        }
        return api;
    }
}
