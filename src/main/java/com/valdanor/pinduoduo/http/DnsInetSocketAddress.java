package com.valdanor.pinduoduo.http;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A route address that remembers how its IP was resolved (see IpTypeDns). The stock okhttp route
 * selector creates plain InetSocketAddress objects, so readers must expect either.
 */
public class DnsInetSocketAddress extends InetSocketAddress {
    public final DnsDetail dnsDetail;

    public DnsInetSocketAddress(InetAddress address, int port, DnsDetail dnsDetail) {
        super(address, port);
        this.dnsDetail = dnsDetail;
    }
}
