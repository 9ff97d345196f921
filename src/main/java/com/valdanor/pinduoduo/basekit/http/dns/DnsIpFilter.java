package com.valdanor.pinduoduo.basekit.http.dns;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drops addresses that cannot be connected to: text that is not an IP literal, and the
 * unspecified address (0.0.0.0, ::) that some resolvers answer for blocked names. Loopback
 * addresses are kept, so a host mapped to this machine stays reachable.
 */
public class DnsIpFilter {

    private static final String TAG = "DnsIpFilter";

    public static List<String> filter(HttpDnsResolver.IpSource source, String host, List<String> ips) {
        if (ips == null) {
            return null;
        }
        List<String> result = new ArrayList<>(ips.size());
        for (String ip : ips) {
            if (isUsable(ip)) {
                result.add(ip);
            } else {
                Logger2.warn(TAG, "host:%s source:%s drop ip:%s", host, source, ip);
            }
        }
        return result;
    }

    private static boolean isUsable(String ip) {
        if (!IpAddressUtils.isValidIp(ip)) {
            return false;
        }
        try {
            // A literal is parsed, never resolved.
            return !InetAddress.getByName(ip).isAnyLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
