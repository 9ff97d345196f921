/*
 * Declares the settings and resolution hooks that a DNS configuration source supplies: IP stack
 * type, feature switches, per-host validity by path, cache timeout, a grouped host resolve, and
 * per-host flags. By default IPv6 is not blocked, filterIps returns its input unchanged,
 * getHostIps returns null, and the log tag is IpControlLogic.TAG.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import java.net.InetAddress;
import java.util.List;

public interface DnsConfigProvider {

    int getIpStackType();

    boolean isFeatureEnabled();

    boolean isHttpDnsEnabled();

    boolean isPreResolveEnabled();

    /**
     * 交给外面知晓 是否有效
     */
    boolean isValidForHost(String host, String path);

    long getCacheTimeout();

    ResolveResult resolveHost(String hostName, String group, String tag, String scene, List<String> activeIPs, boolean isIPV6AddrList);

    void setHostFlag(String host, boolean abroad);

    default boolean isIpv6Blocked(String host) {
        return false;
    }

    default List<InetAddress> filterIps(String host, List<InetAddress> ips) {
        return ips;
    }

    @Deprecated
    default List<InetAddress> getHostIps(String host) {
        return null;
    }


    default String getLogTag() {
        return IpControlLogic.TAG;
    }

    String getDomainGroup();
}
