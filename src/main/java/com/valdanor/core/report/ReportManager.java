package com.valdanor.core.report;

import android.text.TextUtils;

import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.track.api.ErrorBuilder;

/**
 * The reporting facade with the connection report of the network stack.
 */
public class ReportManager extends com.valdanor.core.track.EventTracker {
    private static final ReportManager INSTANCE = new ReportManager();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public static ErrorBuilder getMarmotReporter() {
        return new ErrorBuilder();
    }

    /**
     * One request over a connection, sent as an API report keyed by url. Empty strings are left
     * out.
     */
    public void reportConnection(String url, String method, String vip, String asn, int code, int conn,
                                 long rspT, long reqP, long rspP, boolean foreground, String ipSrc) {
        ApiReportParams.Builder builder = new ApiReportParams.Builder().setId(url).addCode(code).addConn(conn)
                .addRspT(rspT).addReqP(reqP).addRspP(rspP).addIsForeground(String.valueOf(foreground));
        if (!TextUtils.isEmpty(method)) {
            builder.addMethod(method);
        }
        if (!TextUtils.isEmpty(vip)) {
            builder.addVip(vip);
        }
        if (!TextUtils.isEmpty(asn)) {
            builder.addAsn(asn);
        }
        if (!TextUtils.isEmpty(ipSrc)) {
            builder.addIpSrc(ipSrc);
        }
        report(builder.build());
    }
}
