package com.valdanor.pinduoduo.basekit.http.meta;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;

import java.util.Map;

/**
 * What came with an answer besides its body: the first value of each header, the call's extras
 * and the parsed error body.
 */
public class ResponseMetaInfo {
    public final Map<String, String> headers;
    public final Map<String, Object> extras;
    public final HttpError error;

    public ResponseMetaInfo(Map<String, String> headers, Map<String, Object> extras, HttpError error) {
        this.headers = headers;
        this.extras = extras;
        this.error = error;
    }
}
