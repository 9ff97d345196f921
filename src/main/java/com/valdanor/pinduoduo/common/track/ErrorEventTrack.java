package com.valdanor.pinduoduo.common.track;

import android.content.Context;

import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.track.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one error report (module, code, message and extras) and sends it with track() or send().
 */
public class ErrorEventTrack implements DnsRequestBuilder {
    private final ErrorReportParams.Builder builder = new ErrorReportParams.Builder();
    private final Map<String, String> extras = new HashMap<>();

    public static ErrorEventTrack init() {
        return new ErrorEventTrack();
    }

    public static ErrorEventTrack create() {
        return new ErrorEventTrack();
    }

    public ErrorEventTrack Context(Context context) {
        builder.setContext(context);
        return this;
    }

    public ErrorEventTrack Module(int module) {
        builder.setModule(module);
        return this;
    }

    public ErrorEventTrack Error(int errorCode) {
        builder.setErrorCode(errorCode);
        return this;
    }

    public ErrorEventTrack Msg(String errorMsg) {
        builder.setErrorMsg(errorMsg);
        return this;
    }

    public void track() {
        EventTracker.getInstance().track(builder.setExtras(extras).build());
    }

    @Override
    public DnsRequestBuilder setStatusCode(int statusCode) {
        return Error(statusCode);
    }

    @Override
    public DnsRequestBuilder setContext(Context context) {
        return Context(context);
    }

    @Override
    public DnsRequestBuilder setServerIp(String serverIp) {
        builder.setServerIp(serverIp);
        return this;
    }

    @Override
    public DnsRequestBuilder putParam(String key, String value) {
        extras.put(key, value);
        return this;
    }

    @Override
    public DnsRequestBuilder setExtras(Map<String, String> extras) {
        if (extras != null) {
            this.extras.putAll(extras);
        }
        return this;
    }

    @Override
    public DnsRequestBuilder setTimeoutMs(int timeoutMs) {
        extras.put("timeout_ms", String.valueOf(timeoutMs));
        return this;
    }

    @Override
    public DnsRequestBuilder setProtocol(String protocol) {
        extras.put("protocol", protocol);
        return this;
    }

    @Override
    public DnsRequestBuilder setDomain(String domain) {
        extras.put("domain", domain);
        return this;
    }

    @Override
    public void send() {
        track();
    }
}
