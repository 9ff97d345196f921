/*
 * Resolves host names to addresses for OkHttp. It prefers a fixed IP carried by a probe request,
 * then the delegate's host-to-IP lookup, then system DNS. lookupWithIpType checks an AB switch and
 * the call's ProbeHttpRequest tag; if a reserve IP is present, that address is used alone. lookup
 * asks QuickCallBizLogic for IP strings, keeps the valid ones, and uses Dns.SYSTEM only when the
 * delegate returns none. lookupIpStrings wraps lookup for callers that want strings and no
 * exception.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.IpTypeDns;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Dns;

public class IpTestDns implements IpTypeDns {
	private static final String TAG = "IpTestDns";
	private static IpTestDns instance = null;

	@Override
	public Pair<DnsDetail, List<InetAddress>> lookupWithIpType(String host, Call call) throws UnknownHostException {
		// If the switch is off, the call is null, there is no probe tag or reserveIp is empty,
		// resolution falls through to the normal lookup below.
		if (AbTestManager.getAbTest().isFlowControl("ab_enable_probe_dns_6300",true)) {
			if (call != null) {
				IpTestManager.ProbeHttpRequest httpRequest = call.request().tag(IpTestManager.ProbeHttpRequest.class);
				if (httpRequest != null && !TextUtils.isEmpty(httpRequest.reserveIp)) {
					List<InetAddress> inetAddresses = new ArrayList<>();
					if (IpUtils.isValidIp(httpRequest.reserveIp)) {
						inetAddresses.add(InetAddress.getByName(httpRequest.reserveIp));
						
					} else {
						// An invalid reserveIp fails the lookup rather than falling back to DNS.
						throw new UnknownHostException("invalid ip:" + httpRequest.reserveIp);
					}
					// Each result carries a fresh random UUID string; the two paths differ only in
					// the first DnsDetail argument.
					return new Pair<>(new DnsDetail(7, UUID.randomUUID().toString()), inetAddresses);
				}
			}
		}
		return new Pair<>(new DnsDetail(2, UUID.randomUUID().toString()), lookup(host));
	}

	@Override
	public List<InetAddress> lookup(String host) throws UnknownHostException {
		long t = System.currentTimeMillis();
		List<String> addresses = QuickCallBizLogic.getInstance().lookupIpForHost(host);
		List<InetAddress> result;
		// Only the string list is checked, so if the delegate returns nothing but invalid strings,
		// lookup returns an empty list rather than using system DNS.
		if (addresses != null && addresses.size() > 0) {
			result = toInetAddresses(host,addresses);
			Logger2.info(TAG,"from httpdns,lookup host:%s, cost:%d, result:%s",host,System.currentTimeMillis() - t,toIpStrings(result).toString());
		} else {
			result =  Dns.SYSTEM.lookup(host);
			Logger2.info(TAG,"from localdns,lookup host:%s, cost:%d, result:%s",host,System.currentTimeMillis() - t,toIpStrings(result).toString());
		}
		return result;
	}

	/**
	 * Never throws: any failure is logged and an empty list is returned.
	 */
	public List<String> lookupIpStrings(String host) {
		List<String> result = new ArrayList<>();
		try {
			result.addAll(toIpStrings(lookup(host)));
		} catch (Exception ex) {
			Logger2.info(TAG,"IpTestDns error:%s",ex.getMessage());
		}
		return result;
	}

	public static IpTestDns getsInstance() {
		if (instance == null) {
			synchronized (IpTestDns.class) {
				if (instance == null) {
					instance = new IpTestDns();
				}
			}
		}
		return instance;
	}

	private IpTestDns() {
	}

	private static List<String> toIpStrings(List<InetAddress> addresses) {
		List<String> result = new LinkedList<>();
		for (InetAddress address : addresses) {
			result.add(SensitiveApiGuard.getHostAddress(address));
		}
		return result;
	}

	/**
	 * Invalid strings are logged and skipped rather than failing the whole lookup. For example,
	 * one valid IP plus one malformed string yields a one-element list. getByName parses a literal
	 * IP without a DNS query.
	 */
	public static List<InetAddress> toInetAddresses(String host,List<String> ipAddresses) throws UnknownHostException {
		List<InetAddress> result = new ArrayList<>();
		for (String ipStr : ipAddresses) {
			if (IpUtils.isValidIp(ipStr)) {
				result.add(InetAddress.getByName(ipStr));
			}else {
				Logger2.error(TAG,"invalid ip hostname:" + host + " ip:" + ipStr);
			}
		}
		return result;
	}

}
