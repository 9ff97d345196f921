package com.valdanor.pinduoduo.http;

import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.q;

/**
 * 带ipType的DNS
 */

public interface IpTypeDns extends q {

    Pair<DnsDetail, List<InetAddress>> lookupWithIpType(String host, okhttp3.f options) throws UnknownHostException;
}
