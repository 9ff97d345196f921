/*
 * Returns the app id for the current service environment, staging or not, and a single fixed
 * mini-program id.
 */
package com.valdanor.foundation.basekit.utils;

import com.valdanor.foundation.uikit.utils.ServiceEnv;

public class WeChatConfig {

    public static String getAppId() {
        if (ServiceEnv.isStagingEnv()) {
            return "YOUR_WECHAT_APP_ID_STAGING";
        } else {
            return "YOUR_WECHAT_APP_ID";
        }
    }

    public static String getMiniProgramId() {
        return "YOUR_MINI_PROGRAM_ID";
    }
}
