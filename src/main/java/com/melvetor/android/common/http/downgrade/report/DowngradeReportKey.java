package com.melvetor.android.common.http.downgrade.report;

/**
 * Report keys of the network downgrade; a key may be a base to which a value is appended.
 */
public enum DowngradeReportKey {
    ConfigVersionChangeReportKeyBase("downgrade_config_version_");

    private final String key;

    DowngradeReportKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
