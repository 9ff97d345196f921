package com.valdanor.pinduoduo.basekit.http.dns;

/**
 * The host app's DNS settings, registered with DnsNetworkState.setDnsDelegate.
 */
public interface HttpDnsDelegate extends DnsConfigProvider {
}
