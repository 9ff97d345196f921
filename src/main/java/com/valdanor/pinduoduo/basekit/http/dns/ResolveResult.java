package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.List;
import java.util.Map;

/**
 * Addresses that the DNS delegate resolved for a host, with their source type (the
 * HttpDnsResolver.IpSource number) and extra fields to report.
 */
public class ResolveResult {
    public List<String> ips;
    public int ipType;
    public Map<String, String> extraMap;
}
