/*
 * An OkHttp Dns that can also resolve a host for a given call into a DnsDetail paired with its
 * addresses.
 */
package com.valdanor.pinduoduo.http;

import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dns;

/**
 * 带ipType的DNS
 */

public interface IpTypeDns extends Dns {

    Pair<DnsDetail, List<InetAddress>> lookupWithIpType(String host, Call call) throws UnknownHostException;
}
