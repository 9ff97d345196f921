package com.valdanor.pinduoduo.pmm.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "pmm.request_config" settings: report hosts and scheme, retries, and the response codes
 * that downgrade the origin host or count as done.
 */
class ReportRequestConfig {
    @SerializedName("origin_host")
    String originHost;
    @SerializedName("report_scheme")
    String reportScheme;
    @SerializedName("pmm_backup_host")
    String pmmBackupHost;
    @SerializedName("cmt_backup_host")
    String cmtBackupHost;
    @SerializedName("retry_count")
    int retryCount;
    @SerializedName("retry_interval")
    int retryInterval;
    @SerializedName("host_ban_threshold")
    int hostBanThreshold;
    @SerializedName("host_recover_interval")
    int hostRecoverInterval;
    @SerializedName("downgrade_code_list")
    List<Integer> downgradeCodeList;
    @SerializedName("ignore_code_list")
    List<Integer> ignoreCodeList;
}
