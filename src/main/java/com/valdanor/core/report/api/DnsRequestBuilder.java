package com.valdanor.core.report.api;

import android.content.Context;

import java.util.Map;

/**
 * Builds one report request; send() hands it on.
 */
public interface DnsRequestBuilder {
    DnsRequestBuilder setStatusCode(int statusCode);

    DnsRequestBuilder setContext(Context context);

    DnsRequestBuilder setServerIp(String serverIp);

    DnsRequestBuilder putParam(String key, String value);

    DnsRequestBuilder setExtras(Map<String, String> extras);

    DnsRequestBuilder setTimeoutMs(int timeoutMs);

    DnsRequestBuilder setProtocol(String protocol);

    DnsRequestBuilder setDomain(String domain);

    void send();
}
