/*
 * Hands out a shared OkHttp client, Gson instances, the main handler and JSON body builders. The
 * client and the plain Gson are each built once on the IO executor inside a ValueCell. The cell
 * publishes the loaded value to every supplier subscribed to it, and each supplier applies its own
 * transform on top of the cell's shared transform. allClient replaces that shared client transform
 * and chains it into every registered supplier. The JSON builder factory reads Gson through a
 * supplier subscribed to the Gson cell with the request body's adapter config.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.BaseInfoUpdater;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.body.JsonRequestBody;
import com.valdanor.pinduoduo.arch.foundation.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.CallableSupplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.FunctionCachedSupplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.IOException;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 默认的资源提供器
 */
public class DefaultResourceSupplier implements BaseInfoUpdater, ResourceSupplier {
    private final JsonRequestBody.Builder.ParamsFactory jsonBuilderFactory;
    /**
     * Runs once on the IO executor, started in the constructor.
     */
    private final ValueCell<OkHttpClient> clientCache = new ValueCell<>(() -> createClient());
    private final ValueCell<Gson> gsonCache = new ValueCell<>(Gson::new);
    private final Supplier<Gson> safeGsonSupplier;

    private static final long CONNECT_TIMEOUT_SECONDS = 15;
    private static final long READ_TIMEOUT_SECONDS = 15;
    private static final long WRITE_TIMEOUT_SECONDS = 15;

    public DefaultResourceSupplier(Supplier<DeviceTools> deviceSupplier, Supplier<AppTools> appSupplier,
                                   Environment env) {
        this.jsonBuilderFactory = new JsonRequestBody.Builder.ParamsFactory(deviceSupplier, appSupplier, env,
                gsonCache.subscribe(JsonRequestBody.supplierAdapterConfig()));
        // Both cells begin loading at construction. Suppliers handed out before a load finishes
        // are completed later by ValueCell.publish.
        Schedulers.io().executor().execute(clientCache);
        Schedulers.io().executor().execute(gsonCache);
        // Cached separately, outside any ValueCell, so allClient and the cell transforms never
        // affect it.
        safeGsonSupplier = Functions.cache(() -> createSafeGson());
    }

    private static Gson createSafeGson() {
        return GsonUtil.safeGson().create();
    }

    /**
     * Connect, read and write timeouts are all 15 seconds. The interceptor turns a
     * SecurityException raised during a call into an IOException.
     */
    private static OkHttpClient createClient() throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(new IoWrappingInterceptor());
        return builder.build();
    }

    @Override
    public Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> transform) {
        // A null transform returns the cell's shared initialResult. Any other transform returns a
        // new supplier, which the cell holds only weakly, so the caller must keep a reference to
        // it.
        return clientCache.subscribe(transform);
    }

    @Override
    public Supplier<Gson> gsonWith(Function<Gson, Gson> transform) {
        return gsonCache.subscribe(transform);
    }

    @Override
    public Supplier<Gson> safeGson() {
        return safeGsonSupplier;
    }

    @Override
    public Handler main() {
        return Schedulers.main();
    }

    @Override
    public JsonBodyBuilder newJsonBuilder() {
        return jsonBuilderFactory.buildParams();
    }

    @Override
    public BaseInfoUpdater allClient(Function<OkHttpClient, OkHttpClient> clientConfig) {
        // A null config fails in requireNonNull. The new transform is given to suppliers
        // subscribed later and chained into every supplier already registered, initialResult
        // included.
        clientCache.setTransform(Objects.requireNonNull(clientConfig));
        return this;
    }

    /**
     * Rethrows a SecurityException from the chain as an IOException with the original as its
     * cause, so it reaches callers through OkHttp's usual IOException path.
     */
    static class IoWrappingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {
                return chain.proceed(chain.request());
            } catch (SecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Holds one lazily loaded value plus the suppliers waiting for it. publish, setTransform and
     * subscribe all lock the cell, so a supplier either sees the stored value when it subscribes
     * or is registered before publish dispatches to it.
     */
    static class ValueCell<T> implements Runnable {
        // 没有经过修改的初始结果
        final FunctionCachedSupplier<T> initialResult = new FunctionCachedSupplier<>(Functions.identity(),
                Functions.identity());
        // 当前的结果值
        T value;
        // 已订阅的结果提供者
        final ValueSubscribers<FunctionCachedSupplier<T>> subscribers = new ValueSubscribers<>();
        /**
         * Shared transform; each new subscriber receives the value in effect when it subscribes as
         * its second function.
         */
        Function<T, T> transform = Functions.identity();
        Runnable loader;

        ValueCell(Callable<T> loader) {
            // The CallableSupplier hook forwards the loaded value to publish.
            this.loader = new CallableSupplier<T>(loader) {
                @Override
                protected void onValue(T value) {
                    publish(value);
                }
            };
            // Registered like any subscriber so publish completes it as well.
            this.subscribers.register(initialResult);
        }

        synchronized void publish(T value) {
            this.value = value;
            subscribers.dispatch(element -> element.complete(value));
        }

        synchronized void setTransform(Function<T, T> transform) {
            this.transform = transform;
            subscribers.dispatch(element -> element.chain(transform));
        }

        synchronized FunctionCachedSupplier<T> subscribe(Function<T, T> transform) {
            // Callers without a transform all share initialResult instead of getting a new
            // supplier.
            if (transform == null) {
                return initialResult;
            }
            FunctionCachedSupplier<T> element = new FunctionCachedSupplier<>(transform, this.transform);
            T value = this.value;
            // Already loaded, so complete at once; otherwise publish completes the supplier later.
            if (value != null) {
                element.complete(value);
            }
            return subscribers.register(element);
        }

        @Override
        public void run() {
            loader.run();
            loader = null;
        }

        static class ValueSubscribers<T> {
            /**
             * Used as a weak set; the map value is only this, and entries disappear once a
             * supplier is no longer strongly referenced.
             */
            private final WeakHashMap<T, ValueSubscribers<T>> listeners = new WeakHashMap<>();

            T register(T supplier) {
                synchronized (listeners) {
                    listeners.put(supplier, this);
                    return supplier;
                }
            }

            void dispatch(Consumer<T> listenersDispatcher) {
                synchronized (listeners) {
                    // Iterates under the same lock as register, so no registration happens during
                    // a dispatch.
                    for (T listener : listeners.keySet()) {
                        listenersDispatcher.accept(listener);
                    }
                }
            }
        }
    }
}
