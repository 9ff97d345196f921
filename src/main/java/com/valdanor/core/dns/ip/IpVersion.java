/*
 * Enumerates IPv4, IPv6 and an unknown fallback, each carrying a fixed readable label that
 * getDescription returns.
 */
package com.valdanor.core.dns.ip;

/**
 * IP 版本信息
 */
public enum IpVersion {
    IPV4("IPv4"), IPV6("IPv6"), UNKNOWN("unknown");

    private final String description;

    IpVersion(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
