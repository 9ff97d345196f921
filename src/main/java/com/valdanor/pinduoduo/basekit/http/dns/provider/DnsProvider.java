/*
 * Contract for resolvers that turn a domain and address type into an HttpDnsPack.
 */
package com.valdanor.pinduoduo.basekit.http.dns.provider;

import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;

public interface DnsProvider {
    HttpDnsPack resolve(String domain, int type, long timeoutMills);
}
