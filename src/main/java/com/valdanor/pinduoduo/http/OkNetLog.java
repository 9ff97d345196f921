package com.valdanor.pinduoduo.http;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives one finished okhttp exchange with its time.
 */
public interface OkNetLog {
    void log(long time, Request request, Response response);
}
