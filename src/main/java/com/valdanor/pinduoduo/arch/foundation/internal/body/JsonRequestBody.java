/*
 * Builds an OkHttp request body that sends one JSON object. A Builder collects key/value params,
 * where values may be plain objects or Suppliers. build() freezes the map and hands it to a
 * serialization supplier that calls the Gson only when the body's bytes are requested.
 * contentLength and writeTo both read that supplier, and Supplier values are written as their
 * results only when the Gson carries the adapter from supplierAdapterConfig. ParamsFactory returns
 * builders prefilled with device and app fields.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.body;

import android.os.Build;

import okio.BufferedSink;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.DeviceTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 用于发送 json 的 {@link RequestBody}.
 */
public class JsonRequestBody extends RequestBody {
    private static final MediaType MEDIA_TYPE =
            MediaType.parse("application/json;charset=utf-8");
    /**
     * contentLength and writeTo each call get() on this supplier, so both must see the same array
     * or the declared length will not match the bytes written; jsonBytesSupplier wraps the
     * serializer with Functions.cache.
     */
    private final Supplier<byte[]> bodySupplier;

    JsonRequestBody(Supplier<byte[]> bodySupplier) {
        this.bodySupplier = bodySupplier;
    }

    @Override
    public MediaType contentType() {
        return MEDIA_TYPE;
    }

    @Override
    public long contentLength() {
        // If serialization failed, toJsonBytes produced an empty array, so the length here is 0.
        return bodySupplier.get().length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bodySupplier.get());
    }

    /**
     * Builds a new Gson from the given one with a hierarchy adapter, so any Supplier
     * implementation (including lambdas and method references) is written as whatever its get()
     * returns at serialization time.
     */
    private static Gson registerSupplierAdapter(Gson gson) {
        return gson.newBuilder().registerTypeHierarchyAdapter(Supplier.class,
                (JsonSerializer<Supplier>) JsonRequestBody::serializeSupplier).create();
    }

    /**
     * Exposed as a Function so it can be applied as a Gson configuration step; putSupplier entries
     * are written as their values only with a Gson configured this way.
     */
    public static Function<Gson, Gson> supplierAdapterConfig() {
        return JsonRequestBody::registerSupplierAdapter;
    }

    /**
     * Serializes through the context, so the supplied value follows the same Gson's rules, and a
     * Supplier that returns another Supplier is unwrapped again.
     */
    private static JsonElement serializeSupplier(Supplier supplier, Type type, JsonSerializationContext context) {
        return context.serialize(supplier.get());
    }

    /**
     * Neither the Gson nor any putSupplier value is read here; both are resolved when the bytes
     * are first requested, not when build() runs.
     */
    static Supplier<byte[]> jsonBytesSupplier(Map<String, Object> params, Supplier<Gson> gsonSupplier) {
        return Functions.cache(() -> JsonRequestBody.toJsonBytes(gsonSupplier, params));
    }

    private static byte[] toJsonBytes(Supplier<Gson> gsonSupplier, Map<String, Object> params) {
        byte[] bytes;

        try {
            // String.getBytes() uses the platform default charset, which on Android is UTF-8 and
            // matches the declared media type.
            bytes = gsonSupplier.get().toJson(params).getBytes();
        } catch (RuntimeException e) {
            // A RuntimeException from the Gson, an adapter or a supplier is printed and replaced
            // by an empty body, so the request is sent with length 0 instead of failing.
            e.printStackTrace();
            bytes = new byte[0];
        }

        return bytes;
    }

    public static class Builder implements ResourceSupplier.JsonBodyBuilder {
        private final Supplier<Gson> gsonSupplier;
        /**
         * Starts with capacity 32, room for the sixteen fields ParamsFactory adds. It is replaced
         * by an unmodifiable view in build().
         */
        private Map<String, Object> params = new HashMap<>(32);

        Builder(Supplier<Gson> gsonSupplier) {
            this.gsonSupplier = gsonSupplier;
        }

        @Override
        public ResourceSupplier.JsonBodyBuilder put(String key, Object value) {
            // Null keys are rejected at once; the value itself may be null.
            SafeCollections.put(params, Objects.requireNonNull(key), value);
            return this;
        }

        @Override
        public ResourceSupplier.JsonBodyBuilder putSupplier(String key, Supplier<?> supplier) {
            // Both key and supplier must be non-null, because the supplier is only called later,
            // during serialization.
            SafeCollections.put(params, Objects.requireNonNull(key), Objects.requireNonNull(supplier));
            return this;
        }

        @Override
        public RequestBody build() {
            // The body keeps the original map, and this builder keeps only an unmodifiable view of
            // it, so the builder can no longer change what the body will serialize.
            Map<String, Object> built = params;
            params = Collections.unmodifiableMap(built);
            return new JsonRequestBody(JsonRequestBody.jsonBytesSupplier(built, gsonSupplier));
        }

        public static class ParamsFactory {
            private final Supplier<DeviceTools> deviceSupplier;
            private final Supplier<AppTools> appSupplier;
            private final Environment environment;
            private final Supplier<Gson> gsonSupplier;

            public ParamsFactory(Supplier<DeviceTools> deviceSupplier,
                                 Supplier<AppTools> appSupplier,
                                 Environment environment,
                                 Supplier<Gson> gsonSupplier) {
                this.deviceSupplier = deviceSupplier;
                this.appSupplier = appSupplier;
                this.environment = environment;
                this.gsonSupplier = gsonSupplier;
            }

            /**
             * Each call reads AppTools and DeviceTools once and returns a new builder; the caller
             * adds request-specific keys and then calls build().
             */
            public ResourceSupplier.JsonBodyBuilder buildParams() {
                final AppTools appTools = appSupplier.get();
                final DeviceTools deviceTools = deviceSupplier.get();
                // channel is read now, while operator, screen, network and env are kept as method
                // references and are called again at serialization time, so they reflect the state
                // when the request is sent.
                String channel = appTools.channelComposite();

                return new Builder(gsonSupplier)
                        .put("brand", deviceTools.brand())
                        .put("model", deviceTools.model())
                        .put("platform", deviceTools.platform())
                        .put("os_version", deviceTools.oSVersion())
                        .put("os_version_code", String.valueOf(Build.VERSION.SDK_INT))
                        .put("device_id", appTools.deviceId())
                        .put("appid", appTools.packageName())
                        .put("build_no", String.valueOf(appTools.versionCode()))
                        .put("version", appTools.versionName())
                        .put("sub_type", appTools.subtype())
                        .put("internal_no", appTools.internalNo())
                        .putSupplier("operator", deviceTools::operator)
                        .putSupplier("screen", deviceTools::resolution)
                        .putSupplier("network", deviceTools::simpleNetworkString)
                        .putSupplier("env", environment::current)
                        .putSupplier("channel", Functions.cache(() -> channel));
            }
        }
    }
}
