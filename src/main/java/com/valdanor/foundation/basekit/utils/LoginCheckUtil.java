/*
 * Handles the logged-in state: isLoggedIn reads the account manager. logout sends a device unbind
 * request, clears the account, opens the login page in a fresh task and broadcasts a login status
 * change. Calling logout when already logged out does nothing. An AB switch decides whether the
 * clearing happens at once or is scheduled 200 ms later through ThreadPool.uiTaskDelay.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.content.Intent;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCheckUtil {
    public static boolean isLoggedIn() {
        boolean result = AppContext.getInstance().getAccountManager().isLogin();
        PLog.i("LoginCheckUtil", "islogin=%s", result);
        return result;
    }

    public static void logout(Context context) {

        // 未登录则直接返回
        if (!AppContext.getInstance().getAccountManager().isLogin()) {
            PLog.w("LoginCheckUtil", "has logout, return");
            return;
        }

        // The unbind request is started before the account is cleared. Its callback only logs, so
        // logout goes on whatever the outcome.
        unbindDevice();

        // The switch defaults to true, so without a config value the state is cleared immediately;
        // when it is off, the same clearing runs after a 200 ms delay.
        if (AbTestManager.getBoolean("ab_fix_logout_15201", true)) {
            clearLoginState(context);
        } else {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "LoginCheckUtil#loginOut", () ->
            {
                logoutDelayed(context);
            }, 200L);
        }
    }

    private static void logoutDelayed(Context context) {
        clearLoginState(context);
    }

    private static void clearLoginState(Context context){
        AppContext.getInstance().getAccountManager().logout();
        Message2 message = new Message2();
        message.name = "message_login_status_change";
        message.put("login", false);
        // The login page is opened before the message is sent, so listeners of
        // message_login_status_change react after navigation has already been requested.
        openLoginPage(context, true);
        MessageCenter.getInstance().send(message);
    }

    /**
     * 解绑设备信息。
     */
    public static void unbindDevice() {
        JSONObject jsonObject = new JSONObject();
        // If adding the field fails, the error is only printed and the request is still sent with
        // whatever the object holds.
        try {
            jsonObject.put("manufacturer", PushOsUtil.getRomName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PLog.i("LoginCheckUtil", "request:" + jsonObject.toString());
        HttpUtils.postJsonBody("/api/logistics_roubaix/user/unbindDeviceInfo", "", jsonObject.toString(),
                new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int errorCode, BaseHttpEntity response) {
                        if (response != null && response.success) {
                            PLog.i("LoginCheckUtil", "success success:%s", response.success);
                        } else {
                            PLog.i("LoginCheckUtil", response == null ? "response is null" : response.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int errorCode, String rawString) {
                        PLog.i("LoginCheckUtil", rawString);
                    }
                });
    }

    /**
     * needFlagNewTask opens the login page in a new task that replaces the old one, so back does
     * not return to the logged-in pages.
     */
    public static void openLoginPage(Context context, boolean needFlagNewTask) {
        Router.build("login_activity").addFlags(needFlagNewTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0)
                .go(context);
    }
}
