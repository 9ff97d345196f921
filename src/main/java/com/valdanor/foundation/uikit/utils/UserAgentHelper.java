/*
 * Builds the app's User-Agent once and caches it. The base is the system http.agent property, or a
 * browser-style string from the OS release, model and build ID when that property is empty.
 * Version and package suffixes are then appended. The method is synchronized, so concurrent first
 * calls cannot append the suffix twice, and later calls return the cached text.
 */
package com.valdanor.foundation.uikit.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class UserAgentHelper {

    private static StringBuffer userAgent;

    public static synchronized String getUserAgent() {
        Context context = PddActivityThread.getApplication().getApplicationContext();
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent.toString();
        }

        if (TextUtils.isEmpty(userAgent)) {
            // This local variable shadows the field, which is why the assignment below names the
            // class.
            String userAgent = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(userAgent)) {
                UserAgentHelper.userAgent = new StringBuffer(userAgent);
            }
        }

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = new StringBuffer();
            userAgent.append("Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE).append("; ");
            userAgent.append(Build.MODEL).append(" Build/").append(Build.ID).append(")");
        }

        // This is reached only while the cache is empty, so the suffix is appended once. A null
        // context uses a fixed package name.
        userAgent.append(" deliver_android_version/")
                .append(AppBuildInfo.getVersionName())
                .append(" PackegeName/")
                .append((context == null) ? "com.example.deliver" : SafeCollections.getPackageName(context))
                .append(" AppVersion/")
                .append(AppBuildInfo.getVersionName());
        Logger2.info("UserAgentHelper", userAgent.toString());
        return userAgent.toString();
    }
}
