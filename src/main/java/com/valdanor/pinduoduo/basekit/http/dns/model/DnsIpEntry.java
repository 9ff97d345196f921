package com.valdanor.pinduoduo.basekit.http.dns.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of one family (IPv4 or IPv6) of a host, with their ttl in seconds and the time
 * they were resolved.
 */
public class DnsIpEntry {
    public List<String> ips;
    public int ttl;
    public String source;
    public long time = System.currentTimeMillis();

    public DnsIpEntry copy() {
        DnsIpEntry entry = new DnsIpEntry();
        entry.ips = ips == null ? null : new ArrayList<>(ips);
        entry.ttl = ttl;
        entry.source = source;
        entry.time = time;
        return entry;
    }

    boolean isEmpty() {
        return ips == null || ips.isEmpty();
    }

    @Override
    public String toString() {
        return "{ips=" + ips + ", ttl=" + ttl + ", source=" + source + ", time=" + time + '}';
    }
}
