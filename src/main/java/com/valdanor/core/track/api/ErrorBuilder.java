package com.valdanor.core.track.api;

import android.content.Context;

import com.valdanor.core.report.api.ErrorReportBuilder;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.track.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one error event (module, error code, message, payload) and sends it as a custom error
 * report through EventTracker. The set* names serve the same builder.
 */
public class ErrorBuilder implements ErrorReportBuilder {
    private int module;
    private int errorCode;
    private String errorMsg;
    private Context context;
    private final Map<String, String> payload = new HashMap<>();

    public ErrorBuilder module(int module) {
        this.module = module;
        return this;
    }

    public ErrorBuilder eventId(int eventId) {
        return module(eventId);
    }

    public ErrorBuilder setModule(int module) {
        return module(module);
    }

    public ErrorBuilder errorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorBuilder error(int errorCode) {
        return errorCode(errorCode);
    }

    public ErrorBuilder setErrorCode(int errorCode) {
        return errorCode(errorCode);
    }

    @Override
    public ErrorBuilder errorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public ErrorBuilder message(String message) {
        return errorMsg(message);
    }

    public ErrorBuilder setErrorMsg(String errorMsg) {
        return errorMsg(errorMsg);
    }

    @Override
    public ErrorBuilder extraMsg(String extraMsg) {
        return payload("extraMsg", extraMsg);
    }

    public ErrorBuilder errorStack(String errorStack) {
        return payload("errorStack", errorStack);
    }

    public ErrorBuilder host(String host) {
        return payload("host", host);
    }

    public ErrorBuilder context(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Values are sent as their string form; null keys and values are left out.
     */
    @Override
    public ErrorBuilder payload(Map<String, ?> values) {
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                payload(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public ErrorBuilder setTags(Map<String, ?> tags) {
        return payload(tags);
    }

    public ErrorBuilder payload(String key, Object value) {
        if (key != null && value != null) {
            payload.put(key, String.valueOf(value));
        }
        return this;
    }

    public ErrorReportParams build() {
        ErrorReportParams.Builder builder = new ErrorReportParams.Builder()
                .setModule(module)
                .setErrorCode(errorCode)
                .setExtras(new HashMap<>(payload))
                .setContext(context);
        if (errorMsg != null) {
            builder.setErrorMsg(errorMsg);
        }
        return builder.build();
    }

    @Override
    public void track() {
        EventTracker.getInstance().report(build());
    }

    public void report() {
        track();
    }
}
