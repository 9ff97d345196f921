/*
 * Holds the single OkHttpClient used for image loading, built lazily on the first getClient call.
 * The client resolves hosts through Ipv6PreferentialDns and records connections with
 * UrlMonitorInterceptor, added as a network interceptor. Timeouts, HTTP/2 use and dispatcher sizes
 * are read from the Glide config singletons at build time, so later config changes do not reach a
 * client that is already built.
 */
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
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.internal.Util;

public class OkHttpProvider {

    private static final String TAG = "Image.OkHttpProvider";

    private static OkHttpProvider instance;

    private OkHttpClient client;

    /**
     * The holder class creates the instance on first access; the static field only saves going
     * through the holder on later calls.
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
     * Lock-free fast path once the client exists. The synchronized block checks again, so
     * concurrent first calls build only one client.
     */
    public OkHttpClient getClient() {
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
    private OkHttpClient createClient(int timeout) {
        // The same timeout value, in milliseconds, is applied to connect, read and write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // IPv6优先DNS
        builder.dns(new Ipv6PreferentialDns());

        // 记录连接信息的拦截器
        builder.addNetworkInterceptor(new UrlMonitorInterceptor());

        builder.followRedirects(true);
        // 按配置关闭h2，只使用HTTP/1.1
        if (GlideAbConfig.getInstance().isCloseOkHttpH2()) {
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            builder.protocols(protocols);
        }

        // 连接失败重连
        builder.retryOnConnectionFailure(true);

        // 设置超时
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);

        // Android 7.1以上设置TaggedSocketFactory
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            builder.socketFactory(new TaggedSocketFactory());
        }

        // In async mode, calls run on a custom executor. The SynchronousQueue holds no tasks, so a
        // call that finds no idle thread gets a new one, up to Integer.MAX_VALUE, and threads
        // above the core size exit after 60 idle seconds. Concurrency is then bounded by the
        // dispatcher's request limits, with the per-host limit taken from config.
        if (Glide2.getInstance().isAsyncFetchData()) {
            Dispatcher dispatcher = new Dispatcher(new ThreadPoolExecutor(GlideConfigManager.getInstance().getOkHttpCorePoolSize(),
                    Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    Util.threadFactory("Image OkHttp Dispatcher", false)));
            dispatcher.setMaxRequestsPerHost(GlideConfigManager.getInstance().getMaxRequestsPerHost());
            builder.dispatcher(dispatcher);
        }

        OkHttpClient client = builder.build();
        Logger2.info(TAG, "produce okHttpClient, timeout:%d, hash:%d", timeout, SafeCollections.hashCode(client));
        return client;
    }
}
