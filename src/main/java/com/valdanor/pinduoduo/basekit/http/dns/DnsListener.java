package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.List;

public interface DnsListener {
    /** Addresses of host not reported before, with the source they came from. */
    void onResolved(HttpDnsResolver.IpSource source, String host, List<String> ips);
}
