package com.valdanor.pinduoduo.basekit.http.dns.model;

import com.valdanor.pinduoduo.basekit.http.dns.ipv6.Ipv6Manager;

import java.util.ArrayList;
import java.util.List;

/**
 * The HttpDNS answer for one host. ipType selects the family: 0 IPv4, 1 IPv6, 2 both.
 */
public class HttpDnsPack {
    public String domain;
    public DnsIpEntry IPv4;
    public DnsIpEntry IPv6;
    public String clientIp;
    public long time = System.currentTimeMillis();

    public boolean isEmpty(int ipType) {
        boolean v4Empty = IPv4 == null || IPv4.isEmpty();
        boolean v6Empty = IPv6 == null || IPv6.isEmpty();
        switch (ipType) {
            case 0:
                return v4Empty;
            case 1:
                return v6Empty;
            default:
                return v4Empty && v6Empty;
        }
    }

    /** True when the pack holds every family that ipType asks for. */
    public boolean match(int ipType) {
        switch (ipType) {
            case 0:
            case 1:
                return !isEmpty(ipType);
            default:
                return !isEmpty(0) && !isEmpty(1);
        }
    }

    /** All addresses, IPv6 first. */
    public List<String> getIPs() {
        List<String> ips = new ArrayList<>();
        if (IPv6 != null && IPv6.ips != null) {
            ips.addAll(IPv6.ips);
        }
        if (IPv4 != null && IPv4.ips != null) {
            ips.addAll(IPv4.ips);
        }
        return ips;
    }

    /**
     * The addresses of ipType, IPv6 first for 2. While IPv6 is switched off (Ipv6Manager) no
     * IPv6 address is given, unless ignoreDowngrade.
     */
    public List<String> getIp(int ipType, boolean ignoreDowngrade) {
        boolean ipv6Allowed = ignoreDowngrade || Ipv6Manager.getInstance().isIpv6Enabled();
        List<String> ips = new ArrayList<>();
        if (ipType != 0 && ipv6Allowed && IPv6 != null && IPv6.ips != null) {
            ips.addAll(IPv6.ips);
        }
        if (ipType != 1 && IPv4 != null && IPv4.ips != null) {
            ips.addAll(IPv4.ips);
        }
        return ips;
    }

    public HttpDnsPack copy() {
        HttpDnsPack pack = new HttpDnsPack();
        pack.domain = domain;
        pack.IPv4 = IPv4 == null ? null : IPv4.copy();
        pack.IPv6 = IPv6 == null ? null : IPv6.copy();
        pack.clientIp = clientIp;
        pack.time = time;
        return pack;
    }

    @Override
    public String toString() {
        return "HttpDnsPack{domain='" + domain + "', IPv4=" + IPv4 + ", IPv6=" + IPv6
                + ", clientIp='" + clientIp + "', time=" + time + '}';
    }
}
