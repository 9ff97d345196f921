package com.valdanor.pinduoduo.http;

import java.net.InetAddress;

/**
 * The resolved route address under the name the connection interceptors use.
 */
public class PddInetSocketAddress extends DnsInetSocketAddress {
    public PddInetSocketAddress(InetAddress address, int port, DnsDetail dnsDetail) {
        super(address, port, dnsDetail);
    }
}
