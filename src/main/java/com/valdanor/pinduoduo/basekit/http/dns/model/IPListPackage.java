package com.valdanor.pinduoduo.basekit.http.dns.model;

import android.util.Pair;

import java.util.List;

/**
 * The IPv4 and IPv6 addresses found for a host, each with whether it came from an expired
 * cache entry.
 */
public class IPListPackage {
    private Pair<List<String>, Boolean> ipv4;
    private Pair<List<String>, Boolean> ipv6;

    public Pair<List<String>, Boolean> getIpv4() {
        return ipv4;
    }

    public void setIpv4(Pair<List<String>, Boolean> ipv4) {
        this.ipv4 = ipv4;
    }

    public Pair<List<String>, Boolean> getIpv6() {
        return ipv6;
    }

    public void setIpv6(Pair<List<String>, Boolean> ipv6) {
        this.ipv6 = ipv6;
    }
}
