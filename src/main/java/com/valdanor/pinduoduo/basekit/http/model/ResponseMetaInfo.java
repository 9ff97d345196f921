package com.valdanor.pinduoduo.basekit.http.model;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.util.Map;

/**
 * meta.ResponseMetaInfo with the request's detail record.
 */
public class ResponseMetaInfo extends com.valdanor.pinduoduo.basekit.http.meta.ResponseMetaInfo {
    public final RequestDetail requestDetail;

    public ResponseMetaInfo(Map<String, String> headers, Map<String, Object> extras, HttpError error, RequestDetail requestDetail) {
        super(headers, extras, error);
        this.requestDetail = requestDetail;
    }
}
