package com.valdanor.pinduoduo.glide.okhttp;

import android.os.Build;

import com.bumptech.glide.Glide2;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.http.TaggedSocketFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.af;
import okhttp3.ah;

/**
 * Holds one lazily built OkHttp client shared by image loading.
 */
public class OkHttpProvider {

    private static final String TAG = "Image.OkHttpProvider";

    private static OkHttpProvider instance;

    private af client;

    /**
     * Holder initialisation runs once on first access, so every call returns the same provider.
     */
    public static OkHttpProvider getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    private static class InstanceHolder {
        static OkHttpProvider instance = new OkHttpProvider();
    }

    private OkHttpProvider() {
    }

    /**
     * Built once from the timeout configured at first use. Later config changes don't reach the
     * cached client.
     */
    public af getClient() {
        if (client != null) {
            return client;
        }

        // double check
        synchronized (this) {
            if (client == null) {
                client = createClient(GlideConfigManager.getInstance().getOkHttpTimeout());
            }
            return client;
        }
    }

    /**
     * @param timeout 超时时间，以毫秒为单位
     * @return OkHttp client
     */
    private af createClient(int timeout) {
        af.a_2 builder = new af().U();

        // IPv6优先DNS
        builder.a(new Ipv6PreferentialDns());

        // 记录连接信息的拦截器
        builder.b(new UrlMonitorInterceptor());

        // OkHttp日志埋点
        builder.a(new OkHttpLogger());

        builder.a(af.b_2.CanNotRetry);

        builder.b(true);
        // 按配置关闭h2，只使用HTTP/1.1
        if (GlideAbConfig.getInstance().isCloseOkHttpH2()) {
            List<ah> protocols = new ArrayList<>();
            protocols.add(ah.HTTP_1_1);
            builder.a(protocols);
        }

        // 连接失败重连，重试路由次数使用配置值
        builder.a(true).a(GlideConfigManager.getInstance().getOkHttpRetryRouteTimes());

        // 设置超时
        builder.c(timeout, TimeUnit.MILLISECONDS)
                .b(timeout, TimeUnit.MILLISECONDS)
                .d(timeout, TimeUnit.MILLISECONDS);

        // Android 7.1以上设置TaggedSocketFactory
        if (Build.VERSION.SDK_INT > 25) {
            builder.a(new TaggedSocketFactory());
        }

        // 按配置开启fast fallback
        if (GlideAbConfig.getInstance().isFastFallback()) {
            int fastFallbackTimeout = GlideConfigManager.getInstance().getOkHttpFastFallbackTimeout();

            builder.c(true);
            builder.b(fastFallbackTimeout);
            Logger2.info(TAG, "OkHttp fastFallback enable, fastFallbackTimeout:" + fastFallbackTimeout);
        }

        if (Glide2.getInstance().isAsyncFetchData()) {
            Dispatcher dispatcher = new Dispatcher(GlideConfigManager.getInstance().getOkHttpCorePoolSize());
            dispatcher.a(GlideConfigManager.getInstance().getMaxRequestsPerHost());
            builder.a(dispatcher);
        }

        af client = builder.a();
        Logger2.info(TAG, "produce okHttpClient, timeout:%d, hash:%d", timeout, SafeCollections.hashCode(client));
        return client;
    }
}
