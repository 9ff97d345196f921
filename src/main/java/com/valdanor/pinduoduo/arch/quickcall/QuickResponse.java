/*
 * Holds the result of one HTTP exchange: the OkHttp response, the parsed body of type T, an error
 * model of type ET, raw error text, metadata, and a string-keyed extras map. code and isSuccessful
 * read from the OkHttp response, so it must be non-null.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.meta.ResponseMetaInfo;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;

import java.util.HashMap;
import java.util.Map;

public class QuickResponse<T, ET> {
    private final okhttp3.Response rawHttpResponse;
    private final T body;
    private final ET errorData;
    @Deprecated
    private final String errorBodyText;
    private final ResponseMetaInfo metaInfo;
    /**
     * Starts as an empty map. The six-argument constructor replaces it with the given map, which
     * may be null, hence the null checks below.
     */
    private Map<String, Object> extras = new HashMap<>();

    public QuickResponse(okhttp3.Response rawResponse, T body, String errorBodyText) {
        this.rawHttpResponse = rawResponse;
        this.body = body;
        this.errorBodyText = errorBodyText;
        this.errorData = null;
        this.metaInfo = null;
    }

    public QuickResponse(okhttp3.Response rawResponse, T body, String errorBodyText, ET errorData, Map<String, Object> extras, ResponseMetaInfo metaInfo) {
        this.rawHttpResponse = rawResponse;
        this.body = body;
        this.errorBodyText = errorBodyText;
        this.extras = extras;
        this.errorData = errorData;
        this.metaInfo = metaInfo;
    }

    public okhttp3.Response rawResponse() {
        return rawHttpResponse;
    }

    public int code() {
        return rawHttpResponse.code();
    }

    public boolean isSuccessful() {
        return rawHttpResponse.isSuccessful();
    }

    public Map<String, Object> extraInfo() {
        return extras;
    }


    /**
     * Stored under the key fastWebDetailModel. getFastWebDetailModel casts whatever is under that
     * key, so any other object stored there would fail with ClassCastException.
     */
    public void fillFastWebDetailModel(FastWebTimingModel fastWebTimingModel) {
        if (extras != null) {
            extras.put("fastWebDetailModel", fastWebTimingModel);
        }
    }

    public FastWebTimingModel getFastWebDetailModel() {
        if (extras != null) {
            Object timingModel = extras.get("fastWebDetailModel");
            if (timingModel != null) {
                return (FastWebTimingModel) timingModel;
            }
        }
        return null;
    }

    public ET errorModel() {
        return errorData;
    }

    public T body() {
        return body;
    }

    @Deprecated
    public String errorBody() {
        return errorBodyText;
    }

}
