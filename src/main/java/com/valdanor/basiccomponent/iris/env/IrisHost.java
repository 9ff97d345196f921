package com.valdanor.basiccomponent.iris.env;

import android.content.Context;

import com.valdanor.basiccomponent.iris.IrisConfigManager;

import okhttp3.OkHttpClient;

/**
 * Iris 宿主环境接口
 */
public interface IrisHost {

    /**
     * Iris全局开关
     */
    boolean isEnabled();

    /**
     * 检查URL是否允许使用Iris
     * @param url 源URL
     * @return true表示允许，false表示禁止
     */
    boolean isUrlAllowed(String url);

    /**
     * 检查文件类型是否允许
     * @param fileType 文件类型
     * @return true 允许
     */
    boolean isTypeAllowed(String fileType);

    /**
     * 提供 Iris 基础配置
     */
    IrisConfigManager.IrisConfig getIrisConfig();

    /**
     * 提供 Iris 下载器实例
     */
    IrisDownloader getDownloader();

    /**
     * 提供可用于下载的上下文
     */
    Context getContext();

    /**
     * 路径白名单检查
     * @param path 文件路径
     * @return true 允许
     */
    boolean isPathAllowed(String path);

    /**
     * 是否跳过指定 URL 的走 Iris
     */
    default boolean shouldSkipUrl(String url) {
        // By default no URL is skipped. A host overrides this to keep particular URLs away from
        // Iris.
        return false;
    }

    /**
     * 提供 HTTP 客户端，默认为 null
     */
    default OkHttpClient getHttpClient() {
        // Returns null unless the host overrides it, so callers must handle a missing client.
        return null;
    }

    /**
     * 提供默认 UA（User-Agent）
     */
    default String getUserAgent() {
        // User-Agent used when the host does not supply its own.
        return "OkDownload/1.0";
    }

    /**
     * 是否开启 Iris 日志
     */
    boolean isLogEnabled();
}
