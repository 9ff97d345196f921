package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "cdn.error_codes" config: which error codes lead to which kind of retry.
 */
public class ExceptionCodeStrategy {
    @SerializedName("downgrade_code_list")
    private List<Integer> downgradeCodeList;

    @SerializedName("use_http_code_list")
    private List<Integer> useHttpCodeList;

    @SerializedName("just_retry_code_list")
    private List<Integer> justRetryCodeList;

    @SerializedName("remove_query_code_list")
    private List<Integer> removeQueryCodeList;

    @SerializedName("ignore_code_list")
    private List<Integer> ignoreCodeList;

    @SerializedName("no_report_cmt_code_list")
    private List<Integer> noReportCmtCodeList;

    @SerializedName("no_report_marmot_code_list")
    private List<Integer> noReportMarmotCodeList;

    @SerializedName("apn_wap_code_list")
    private List<Integer> apnWapCodeList;

    @SerializedName("evict_closed_connections_code_list")
    private List<Integer> evictClosedConnectionsCodeList;

    @SerializedName("apn_wap_failed_count")
    private int apnWapFailedCountThreshold;

    public List<Integer> getDowngradeCodeList() {
        return downgradeCodeList;
    }

    public List<Integer> getUseHttpCodeList() {
        return useHttpCodeList;
    }

    public List<Integer> getJustRetryCodeList() {
        return justRetryCodeList;
    }

    public List<Integer> getRemoveQueryCodeList() {
        return removeQueryCodeList;
    }

    public List<Integer> getIgnoreCodeList() {
        return ignoreCodeList;
    }

    public List<Integer> getNoReportCmtCodeList() {
        return noReportCmtCodeList;
    }

    public List<Integer> getNoReportMarmotCodeList() {
        return noReportMarmotCodeList;
    }

    public List<Integer> getApnWapCodeList() {
        return apnWapCodeList;
    }

    public List<Integer> getEvictClosedConnectionsCodeList() {
        return evictClosedConnectionsCodeList;
    }

    public int getApnWapFailedCountThreshold() {
        return apnWapFailedCountThreshold;
    }
}
