package com.valdanor.pinduoduo.basekit.http.dns;

/**
 * The resolve result of an HttpDnsDelegate.
 */
public class DnsResponse extends ResolveResult {
}
