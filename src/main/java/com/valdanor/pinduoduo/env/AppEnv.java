/*
 * Reads environment settings by key from a shared ConfigStore and exposes typed getters and
 * derived flags. isTestServer uses the stored server type to decide whether wrapContext swaps in a
 * Context with a fixed package name. isSupportEnabled needs a non-empty store as well as the flag
 * from HtqServiceProvider's config.
 */
package com.valdanor.pinduoduo.env;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

/**
 * 配置仓库
 * 1.存储配置内容
 * 2.测试包切环境支持
 */
public class AppEnv {

    private static ConfigStore configStore = new ConfigStore();

    /**
     * IPC通信Uri Authority
     */
    public static final Uri bridgeUri = Uri.parse("content://com.example.app.bridge");

    private static class EnvContextWrapper extends ContextWrapper {

        public EnvContextWrapper(Context base) {
            super(base);
        }

        @Override
        public String getPackageName() {
            return "com.example.app";
        }
    }

    /**
     * 如果是测试包，需要将getPackageName指向正式包名
     *
     * @param context 上下文
     * @return 上下文
     */
    public static Context wrapContext(Context context) {
        return isTestServer() ? new EnvContextWrapper(context) : context;
    }

    public static boolean isSupportEnabled() {
        // Short-circuits: an empty store gives false without creating the provider or its config.
        return !configStore.isEmpty() && HtqServiceProvider.getConfig().isSupportEnabled();
    }

    public static boolean isTestServer() {
        // A missing or non-numeric value reads as the default 0, so only a stored value that
        // parses to 1 selects the test server.
        return getInt("cur_env.server_type") == 1;
    }

    public static String getInstallToken() {
        return getString("common.install_token");
    }

    public static String getString(String key) {
        return configStore.getString(key);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return configStore.getInt(key, defValue);
    }
}
