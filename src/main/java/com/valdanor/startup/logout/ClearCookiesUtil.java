package com.valdanor.startup.logout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import garnolix.webviewbridge.WebViewWrapperProvider;

/**
 * Clears the web pages' cookies when the user logs out, so the next account's pages start clean.
 */
public class ClearCookiesUtil {
    private static final MessageReceiver RECEIVER = new MessageReceiver() {
        @Override
        public void onReceive(Message2 message) {
            if (message == null || message.payload == null || message.payload.optBoolean("login", true)) {
                return;
            }
            PLog.i("ClearCookiesUtil", "logout, clear cookies");
            WebViewWrapperProvider.getCookieManager().removeAllCookies(null);
        }
    };

    public static void registerClearCookiesReceiver() {
        MessageCenter.getInstance().unregister(RECEIVER, "message_login_status_change");
        MessageCenter.getInstance().register(RECEIVER, "message_login_status_change");
    }
}
