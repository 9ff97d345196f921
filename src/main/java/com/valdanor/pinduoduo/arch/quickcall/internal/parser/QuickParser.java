/*
 * Turns okhttp calls into typed Response objects, synchronously through execute or asynchronously
 * through enqueue, with both paths passing the raw okhttp response through parseResponse.
 * parseResponse picks the body form from the requested Type: the raw body, the whole okhttp
 * response, a string, an org.json object or array, or a Gson adapter, and for non-success codes
 * keeps the text as an error body instead. enqueue reads the target type from the caller's
 * callback, races the network result against an optional Handler timeout, and may hop delivery
 * onto the main thread. Each path brackets its work with RequestTimeCostMonitor start, parse-cost
 * and end calls keyed by traceId.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal.parser;

import android.os.Handler;
import android.os.Looper;

import okio.BufferedSource;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.RequestTimeCostMonitor;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickParser {

    private static final String TAG = "QuickParser";
    private final Gson gson;

    public QuickParser(Gson gson) {
        this.gson = gson;
    }

    /**
     * Blocks on the network call and then parses; the parse cost covers only parseResponse, so
     * network time is excluded from it.
     */
    public <T> Response<T> execute(Call call, Type type, String traceId, boolean needReport) throws IOException {
        RequestTimeCostMonitor.getInstance().qCStart(traceId, needReport);
        okhttp3.Response okHttpResp = call.execute();
        long startTime = System.currentTimeMillis();
        Response<T> parseResponse = parseResponse(okHttpResp, type);
        RequestTimeCostMonitor.getInstance().qCJsonParseCost(traceId, System.currentTimeMillis() - startTime);
        RequestTimeCostMonitor.getInstance().qCEnd(traceId);
        return parseResponse;
    }


    public <T> void enqueue(Call call, final boolean shouldReturnMainThread, final QuickCall.Callback<T> originCallback,
                            String traceId, boolean enableReport, Handler mainHandler, long timeout) {
        // parseType only inspects interfaces declared on the callback's own class; an anonymous
        // new QuickCall.Callback<Foo>() {} has Object as its superclass and passes, while a
        // subclass of a helper class would lose its type argument.
        if (originCallback.getClass().getSuperclass() != Object.class) {
            throw new IllegalArgumentException("Callback should not extends intermediate class.");
        }
        RequestTimeCostMonitor.getInstance().qCStart(traceId, enableReport);
        // With shouldReturnMainThread, every delivery, the timeout failure included, is re-posted
        // to the main looper by MainCallback.
        final QuickCall.Callback<T> dispatchCallback = shouldReturnMainThread ? new MainCallback<>(originCallback) : originCallback;
        // Single-shot gate shared by three paths: whichever of the timeout task, onFailure or
        // onResponse first flips it from false to true reports, and the later ones are only
        // logged.
        final AtomicBoolean hasTimeout = new AtomicBoolean(false);
        // One-element holder so the anonymous callbacks can see the task; it stays null when
        // timeout is zero or negative, meaning no timeout at all.
        final Runnable[] timeoutTask = new Runnable[1];
        if (timeout > 0) {
            timeoutTask[0] = new Runnable() {
                @Override
                public void run() {
                    if (hasTimeout.compareAndSet(false, true)) {
                        RequestTimeCostMonitor.getInstance().qCEnd(traceId);
                        dispatchCallback.onFailure(new IOException("timeout in quickcall timeout:" + timeout + "ms"));
                    }
                }
            };
            // With timeout 3000 the failure fires three seconds later on mainHandler's thread
            // unless a network callback wins the gate first.
            mainHandler.postDelayed(timeoutTask[0], timeout);
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (hasTimeout.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        mainHandler.removeCallbacks(timeoutTask[0]);
                    }
                    RequestTimeCostMonitor.getInstance().qCEnd(traceId);
                    dispatchCallback.onFailure(e);
                } else {
                    if (call != null && call.request() != null && call.request().url() != null) {
                        XLogger.d(TAG, "ignore this onFailure:%s,because has Timeout", call.request().url().toString());
                    }
                }

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                if (hasTimeout.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        mainHandler.removeCallbacks(timeoutTask[0]);
                    }
                    Response<T> parsedResponse = null;
                    IOException parseError = null;
                    try {
                        // originCallback, not dispatchCallback, is inspected because MainCallback
                        // declares Callback<T> with an unresolved type variable instead of the
                        // caller's concrete type.
                        Type callbackType = QuickParser.parseType(originCallback);
                        // Plain non-array classes such as String.class come back as the same
                        // object, so the identity checks in parseResponse still match.
                        Type canonicalCallbackType = $Gson$Types.canonicalize(callbackType);
                        long startTime = System.currentTimeMillis();
                        parsedResponse = parseResponse(response, canonicalCallbackType);
                        RequestTimeCostMonitor.getInstance().qCJsonParseCost(traceId, System.currentTimeMillis() - startTime);
                    } catch (IOException e) {
                        parseError = e;
                    } catch (IllegalArgumentException e) {
                        // Raised by parseResponse when the callback asks for Response itself;
                        // wrapping it means callers only ever receive IOException.
                        parseError = new IOException(e);
                    }
                    // parseResponse never returns null, so null here means one of the catches ran
                    // and parseError is set.
                    if (parsedResponse != null) {
                        RequestTimeCostMonitor.getInstance().qCEnd(traceId);
                        dispatchCallback.onResponse(parsedResponse);
                    } else {
                        RequestTimeCostMonitor.getInstance().qCEnd(traceId);
                        dispatchCallback.onFailure(parseError);
                    }
                } else {
                    if (call != null && call.request() != null && call.request().url() != null) {
                        XLogger.d(TAG, "ignore this onResponse:%s,because has Timeout", call.request().url().toString());
                    }
                    // A response that lost the race is closed here because nothing else will read
                    // it.
                    response.close();
                }

            }
        });
    }

    /**
     * Returns the first type argument of QuickCall.Callback among the interfaces declared directly
     * on the callback's class, or Object.class when it is implemented raw or not found there.
     */
    private static Type parseType(QuickCall.Callback<?> callback) {
        Type callbackType = Object.class;
        for (final Type genericInterface : callback.getClass().getGenericInterfaces()) {
            if (genericInterface instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
                if (parameterizedType.getRawType() == QuickCall.Callback.class) {
                    callbackType = parameterizedType.getActualTypeArguments()[0];
                    break;
                }
            }
        }
        return callbackType;
    }

    private <T> Response<T> parseResponse(okhttp3.Response rawResponse, Type type) throws IOException {
        // Checked before the try block, so this IllegalArgumentException is not converted to
        // IOException below.
        if (type == Response.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        Object body;
        String errorBody = null;
        try {
            ResponseBody rawBody = rawResponse.body();
            body = rawBody;

            // Unless the raw body or response is requested, hand out a response whose body cannot be read again.
            if (type != ResponseBody.class && type != okhttp3.Response.class) {
                // The placeholder keeps the original content type and length, while rawBody is
                // still read below through the local variable.
                rawResponse = rawResponse.newBuilder()
                        .body(new NoContentResponseBody(rawBody.contentType(), rawBody.contentLength()))
                        .build();
            }

            // Non-2xx: a 404, for example, reads the whole error text into errorBody and leaves
            // body null whatever type was requested.
            if (!rawResponse.isSuccessful()) {
                errorBody = rawBody.string();
                body = null;
            } else if (type != ResponseBody.class) {
                if (type == okhttp3.Response.class) {
                    // This response was not rebuilt above, so it still carries the readable
                    // original body.
                    body = rawResponse;
                } else if (rawResponse.code() != 204 &&
                        rawResponse.code() != 205 &&
                        type != Void.class) {
                    // ResponseBody.string() reads the body fully and closes it, so these branches
                    // need no explicit close.
                    if (type == String.class) {
                        body = rawBody.string();
                    } else if (type == JSONObject.class) {
                        body = new JSONObject(rawBody.string());
                    } else if (type == JSONArray.class) {
                        body = new JSONArray(rawBody.string());
                    } else {
                        // The reader is lenient only for this read, and the document must then
                        // end; input such as {"a":1} 2 leaves a token behind and fails.
                        JsonReader jsonReader = gson.newJsonReader(rawBody.charStream());
                        boolean originalLenient = jsonReader.isLenient();
                        jsonReader.setLenient(true);
                        try {
                            body = gson.getAdapter(TypeToken.get(type)).read(jsonReader);
                            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                                throw new JsonIOException("JSON document was not fully consumed.");
                            }
                        } finally {
                            jsonReader.setLenient(originalLenient);
                            rawBody.close();
                        }
                    }
                } else {
                    // 204, 205 or a Void type carry no parsed body, so the stream is just closed.
                    rawBody.close();
                    body = null;
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        }
        return new Response<>(rawResponse, (T) body, errorBody);
    }

    /**
     * Posts each result onto the main looper through one Handler shared by all instances, so the
     * delegate is called on the main thread.
     */
    static class MainCallback<T> implements QuickCall.Callback<T> {
        private final QuickCall.Callback<T> delegate;
        private static final Handler handler = new Handler(Looper.getMainLooper());

        MainCallback(QuickCall.Callback<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResponse(final Response<T> response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onResponse(response);
                }
            });
        }

        @Override
        public void onFailure(final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onFailure(e);
                }
            });
        }
    }

    /**
     * Reports the original content type and length but throws if anything tries to read it.
     */
    static class NoContentResponseBody extends ResponseBody {

        private final MediaType mediaType;
        private final long contentLength;

        NoContentResponseBody(MediaType mediaType, long contentLength) {
            this.mediaType = mediaType;
            this.contentLength = contentLength;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            return contentLength;
        }

        @Override
        public BufferedSource source() {
            throw new UnsupportedOperationException("Opening a transformed body is forbidden.");
        }
    }
}
