/*
 * Declares the shared resource factory: the main-thread handler, Gson and OkHttpClient suppliers
 * derived through configuration functions, a plain safeGson supplier, and a builder for JSON
 * request bodies.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public interface ResourceSupplier {

    Handler main();

    Supplier<Gson> gsonWith(Function<Gson, Gson> configure);

    Supplier<Gson> safeGson();

    Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> configure);


    JsonBodyBuilder newJsonBuilder();

    /**
     * Collects key/value pairs, given either directly or as suppliers, and turns them into an
     * OkHttp RequestBody on build().
     */
    interface JsonBodyBuilder {
        JsonBodyBuilder put(String key, Object value);

        JsonBodyBuilder putSupplier(String key, Supplier<?> supplier);

        RequestBody build();
    }
}
