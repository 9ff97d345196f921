/*
 * Holds one HTTP result in final fields: the parsed body, a success flag, the raw response and an
 * error body. rawResponse is typed Object because callers store either a transport response or the
 * raw response text.
 */
package com.valdanor.pinduoduo.arch.config.http;

public class HttpResponse<T> {
    private final T body;
    private final boolean successful;
    private final Object rawResponse;
    private final String errorBody;

    public HttpResponse(T body, boolean successful, Object rawResponse, String errorBody) {
        this.body = body;
        this.successful = successful;
        this.rawResponse = rawResponse;
        this.errorBody = errorBody;
    }

    public T getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Object getRawResponse() {
        return rawResponse;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
