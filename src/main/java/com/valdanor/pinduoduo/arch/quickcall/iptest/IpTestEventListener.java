/*
 * Forwards each stage of an OkHttp call's lifecycle to the IpTestManager singleton for IP testing.
 * A call takes part only when its request's plain tag is a String. That string is the key under
 * which the manager records every event, so all events of one call are stored together. Each
 * override first calls the superclass method and then applies the same null and type guard, so
 * untagged calls pass through with nothing recorded. Beyond the events themselves, connectEnd and
 * connectFailed pass the remote IP, responseHeadersEnd passes a server cost parsed from a header,
 * and callFailed passes the exception.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class IpTestEventListener extends EventListener {

	@Override
	public void callStart(Call call) {
		super.callStart(call);
		// A null call or request, or a tag that is missing or not a String, skips recording; the
		// same guard repeats in every override below.
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordCallStart(key);
		}
	}

	@Override
	public void dnsStart(Call call, String domainName) {
		super.dnsStart(call, domainName);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// DNS events do not fire when OkHttp reuses a pooled connection, so a key may have no
			// DNS or connect records.
			IpTestManager.getInstance().recordDnsStart(key);
		}
	}

	@Override
	public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
		super.dnsEnd(call, domainName, inetAddressList);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordDnsEnd(key);
		}
	}

	@Override
	public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
		super.connectStart(call, inetSocketAddress, proxy);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordConnectStart(key);
		}
	}

	@Override
	public void secureConnectStart(Call call) {
		super.secureConnectStart(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// The secure-connect pair fires only for TLS connections, so plain HTTP calls leave
			// these unrecorded.
			IpTestManager.getInstance().recordsecureConnectStart(key);
		}
	}

	@Override
	public void secureConnectEnd(Call call, Handshake handshake) {
		super.secureConnectEnd(call, handshake);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordSecureConnectEnd(key);
		}
	}

	@Override
	public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
		super.connectEnd(call, inetSocketAddress, proxy, protocol);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// Stays empty when the socket address or its resolved InetAddress is missing.
			String vip = "";
			if (inetSocketAddress != null) {
				InetAddress remoteAddress = inetSocketAddress.getAddress();
				if (remoteAddress != null) {
					vip = SensitiveApiGuard.getHostAddress(remoteAddress);
				}
			}
			// The address is recorded before the end event for the same key.
			IpTestManager.getInstance().recordVip(key, vip);
			IpTestManager.getInstance().recordConnectEnd(key);
		}
	}

	@Override
	public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
		// OkHttp may try several routes for one call, so connect events can fire more than once
		// per key, and each attempt passes its own address to recordVip.
		super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			String vip = "";
			if (inetSocketAddress != null) {
				InetAddress remoteAddress = inetSocketAddress.getAddress();
				if (remoteAddress != null) {
					vip = SensitiveApiGuard.getHostAddress(remoteAddress);
				}
			}
			IpTestManager.getInstance().recordVip(key, vip);
			IpTestManager.getInstance().recordConnectFailed(key);
		}
	}

	@Override
	public void connectionAcquired(Call call, Connection connection) {
		super.connectionAcquired(call, connection);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// Fires for both new and pooled connections, unlike the connect events.
			IpTestManager.getInstance().recordConnectionAcquired(key);
		}
	}

	@Override
	public void connectionReleased(Call call, Connection connection) {
		super.connectionReleased(call, connection);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordConectionReleased(key);
		}
	}

	@Override
	public void requestHeadersStart(Call call) {
		super.requestHeadersStart(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordRequestHeadersStart(key);
		}
	}

	@Override
	public void requestHeadersEnd(Call call, Request request) {
		super.requestHeadersEnd(call, request);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordRequestHeadersEnd(key);
		}
	}

	@Override
	public void requestBodyStart(Call call) {
		super.requestBodyStart(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// Body events fire only when the request has a body, so a call without one skips both
			// records.
			IpTestManager.getInstance().recordRequestBodyStart(key);
		}
	}

	@Override
	public void requestBodyEnd(Call call, long byteCount) {
		super.requestBodyEnd(call, byteCount);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordRequestBodyEnd(key);
		}
	}

	@Override
	public void responseHeadersStart(Call call) {
		super.responseHeadersStart(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordResponseHeadersStart(key);
		}
	}

	@Override
	public void responseHeadersEnd(Call call, Response response) {
		super.responseHeadersEnd(call, response);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordResponseHeadersEnd(key);
			if (response != null) {
				// The value is expected as two parts separated by a pipe; only the second part is
				// parsed, as a long.
				String tick = response.header("yak-timeinfo");
				if (!TextUtils.isEmpty(tick)) {
					// split takes a regex, so the pipe must be escaped; trailing empty parts are
					// dropped, so "abc|" yields one part and is skipped.
					String[] split = tick.split("\\|");
					if (split != null && split.length == 2) {
						// Examples: "abc|35" records 35, "abc|x" records the fallback -1, and
						// "a|b|c" has three parts and records nothing.
						Long valueFromStr = NumberParser.parseLong(split[1], -1L);
						IpTestManager.getInstance().recordServerCost(key, valueFromStr);
					}
				}
			}
		}
	}

	@Override
	public void responseBodyStart(Call call) {
		super.responseBodyStart(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordResponseBodyStart(key);
		}
	}

	@Override
	public void responseBodyEnd(Call call, long byteCount) {
		super.responseBodyEnd(call, byteCount);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordResponseBodyEnd(key);
		}
	}

	@Override
	public void callEnd(Call call) {
		super.callEnd(call);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			// OkHttp ends each call with either callEnd or callFailed, so a key gets exactly one
			// of these two final records.
			IpTestManager.getInstance().recordCallEnd(key);
		}
	}

	@Override
	public void callFailed(Call call, IOException ioe) {
		super.callFailed(call, ioe);
		if (call != null && call.request() != null && call.request().tag() instanceof String) {
			String key = (String)call.request().tag();
			IpTestManager.getInstance().recordCallFailed(key, ioe);
		}
	}

}
