/*
 * Mutable record of one report send that travels through every retry. ReportRequestManager writes
 * retryCount, responseCode, host and requestInfo as attempts go. toString prints every field
 * except data, for log lines.
 */
package com.valdanor.pinduoduo.pmm.request;

public class ReportRequest {
    //  上报请求的标识，重试时不变
    long requestId;
    String path;
    Object data;

    //0:直接使用path作为url, 1:CMT上报, 2:ac域名上报，3:PMM上报
    int requestType;
    // 已经发生重试的次数
    int retryCount;

    // 后台允许的请求会作为netlog_businessinfo带在请求tag中
    String dataDesc;
    /**
     * Holds the code of the latest attempt: the HTTP status, or a code mapped from the exception
     * on a mobile-network failure.
     */
    int responseCode;
    String host;
    String requestInfo;

    public ReportRequest(int requestType, Object data, long requestId, String path, String dataDesc) {
        this.requestType = requestType;
        this.data = data;
        this.requestId = requestId;
        this.path = path;

        retryCount = 0;
        this.dataDesc = dataDesc;
    }

    @Override
    public String toString() {
        return "{"
                + "requestType=" + requestType
                + ", requestId=" + requestId
                + ", retryCount=" + retryCount
                + ", path='" + path + '\''
                + ", responseCode=" + responseCode
                + ", host='" + host + '\''
                + ", requestInfo='" + requestInfo + '\''
                + ", dataDesc='" + dataDesc + '\''
                + '}';
    }
}
