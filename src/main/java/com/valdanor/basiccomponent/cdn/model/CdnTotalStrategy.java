package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "cdn.recovery_strategy" config: routes, free-flow and preheat domains, backup domains, IP
 * downgrade lists, probe urls, retry and ban thresholds.
 */
public class CdnTotalStrategy {
    @SerializedName("route_strategy")
    private List<RouteRule> routeStrategy;

    @SerializedName("free_flow_strategy")
    private List<RouteRule> freeFlowStrategy;

    @SerializedName("preheat_strategy")
    private List<CdnFirm> cdnFirmStrategy;

    @SerializedName("backup_domain_strategy")
    private List<Backup> backupStrategy;

    @SerializedName("ip_strategy")
    private List<IpDowngradeAddress> ipStrategy;

    @SerializedName("domain_detect_info")
    private List<CdnDetectUrl> cdnDetectStrategy;

    @SerializedName("retry_info")
    private RetryInfo retryInfo;

    @SerializedName("domain_ban_threshold")
    private int failedCountThreshold = 5;

    @SerializedName("domain_detect_threshold")
    private int downgradeCountThreshold = 50;

    public List<RouteRule> getRouteStrategy() {
        return routeStrategy;
    }

    public List<RouteRule> getFreeFlowStrategy() {
        return freeFlowStrategy;
    }

    public List<CdnFirm> getCdnFirmStrategy() {
        return cdnFirmStrategy;
    }

    public List<Backup> getBackupStrategy() {
        return backupStrategy;
    }

    public List<IpDowngradeAddress> getIpStrategy() {
        return ipStrategy;
    }

    public List<CdnDetectUrl> getCdnDetectStrategy() {
        return cdnDetectStrategy;
    }

    public RetryInfo getRetryInfo() {
        return retryInfo;
    }

    public int getFailedCountThreshold() {
        return failedCountThreshold;
    }

    public int getDowngradeCountThreshold() {
        return downgradeCountThreshold;
    }

    /**
     * Builds the domain and weight lists of every preheat entry from its parsed map.
     */
    public void transformCdnFirmStrategy() {
        if (cdnFirmStrategy == null) {
            return;
        }
        for (CdnFirm firm : cdnFirmStrategy) {
            if (firm != null) {
                firm.transform();
            }
        }
    }

    public void transformBackupStrategy() {
        if (backupStrategy == null) {
            return;
        }
        for (Backup backup : backupStrategy) {
            if (backup != null) {
                backup.transform();
            }
        }
    }
}
