package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache answer for a host: its addresses, the url with the host replaced by the first one,
 * and whether the answer is past its ttl.
 */
public class DomainInfo {
    public String host;
    public String url;
    public List<String> ip;
    public boolean expired;
    public Map<String, String> extraMap = new HashMap<>();

    @Override
    public String toString() {
        return "DomainInfo{host='" + host + "', url='" + url + "', ip=" + ip + ", expired=" + expired
                + ", extraMap=" + extraMap + '}';
    }
}
