/*
 * Fixes QuickResponse's error model type to HttpError. Both constructors pass their arguments
 * straight through, and QuickClient.parseResponse uses the six-argument form.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.http.meta.ResponseMetaInfo;

import java.util.Map;

public class Response<T> extends QuickResponse<T, HttpError> {

    public Response(okhttp3.Response rawHttpResponse, T body, String errorBodyText, HttpError error, Map<String, Object> extras, ResponseMetaInfo metaInfo) {
        super(rawHttpResponse, body, errorBodyText, error, extras, metaInfo);
    }

    public Response(okhttp3.Response rawResponse, T body, String errorBodyText) {
        super(rawResponse, body, errorBodyText);
    }

}
