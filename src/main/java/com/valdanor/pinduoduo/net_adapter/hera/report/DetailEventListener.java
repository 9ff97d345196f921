/*
 * Copies the phase timings and peer address of an OkHttp call into two models fetched per call
 * through RequestDetailUtils, a RetryDetailModel and an OkhttpItemModel, writing to whichever of
 * them is non-null. Timing callbacks stamp SystemClock.elapsedRealtime() into matching fields of
 * both models, and the body callbacks also store byte counts. connectEnd and connectFailed, plus
 * connectionAcquired for the item model only, turn the remote InetSocketAddress into a textual IP
 * and an IPv6 code of "1" or "0". When that address is a DnsInetSocketAddress with a DnsDetail,
 * they also copy its ipType and ipTypeUniqueMark. No instance state is kept, and each callback
 * overwrites the previous value, so after several route attempts the last attempt's values remain.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.DnsInetSocketAddress;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpDetail.OkhttpItemModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail.RetryDetailModel;
import com.valdanor.pinduoduo.net_base.hera.utils.IpAddressUtils;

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

public class DetailEventListener extends EventListener {
    /**
     * Log tag shared by the Logger2 calls below.
     */
    private static final String TAG = "BaseEventListener";
    /**
     * Codes stored in the isIP fields: "1" when IpAddressUtils.isIPv6 accepts the IP string, "0"
     * otherwise, including the empty IP left when an address is unresolved.
     */
    private static final String IP_VERSION6 = "1";
    private static final String IP_VERSION4 = "0";

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        // The two models are looked up independently; either may be absent, and each present one
        // gets its own stamp.
        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);

        if (retryDetailModel != null) {
            retryDetailModel.dnsStartTime = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            // A second elapsedRealtime() read, so the two models' dnsStartTime values can differ
            // slightly.
            okhttpItemModel.dnsStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // dnsEndTime minus dnsStartTime gives the lookup time; neither DNS callback fires when
            // a pooled connection is reused, so both fields keep their earlier values then.
            retryDetailModel.dnsEndTime = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.dnsEndTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // TLS stamps are written only when OkHttp sets up a new secure connection; plain HTTP
            // or a reused connection leaves tlsStartTime and tlsEndTime as they were.
            retryDetailModel.tlsStartTime = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.tlsStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.tlsEndTime = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.tlsEndTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // Header and body stamps bracket writing the request; for example, requestHeadersEnd
            // 2010 minus requestHeadersStart 2004 gives 6 ms spent writing headers.
            retryDetailModel.requestHeadersStart = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestHeadersStart = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.requestHeadersEnd = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestHeadersEnd = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // Body events come only for requests with a body, so a GET leaves requestBodyStart,
            // requestBodyEnd and requestBodySize untouched.
            retryDetailModel.requestBodyStart = SystemClock.elapsedRealtime();
        }


        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestBodyStart = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.requestBodyEnd = SystemClock.elapsedRealtime();
            // byteCount is the number of request body bytes OkHttp reports as written.
            retryDetailModel.requestBodySize = byteCount;
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.requestBodyEnd = SystemClock.elapsedRealtime();
            okhttpItemModel.requestBodySize = byteCount;
        }

    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // Stamped when OkHttp begins reading the response headers.
            retryDetailModel.responseHeadersStart = SystemClock.elapsedRealtime();
        }


        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseHeadersStart = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.responseHeadersEnd = SystemClock.elapsedRealtime();
            // is3xx is set only on the retry model and only when a response is passed; code 302 or
            // 304 gives true, while 200 or 404 gives false.
            if (response != null) {
                retryDetailModel.is3xx = (response.code() >= 300) && (response.code() < 400);
            }
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseHeadersEnd = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.responseBodyStart = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseBodyStart = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);


        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            retryDetailModel.responseBodyEnd = SystemClock.elapsedRealtime();
            // responseBodySize takes the byte count OkHttp reports on finishing the body, 0 for an
            // empty body.
            retryDetailModel.responseBodySize = byteCount;
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.responseBodyEnd = SystemClock.elapsedRealtime();
            okhttpItemModel.responseBodySize = byteCount;
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);
        if (retryDetailModel != null) {
            // OkHttp fires connectStart once per route tried, so after a retry this holds the
            // start of the last attempt.
            retryDetailModel.connectStart = SystemClock.elapsedRealtime();
        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.connectStart = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);

        // Everything here sits inside a catch of Throwable, so a failure while reading the route
        // or formatting the address is logged and swallowed instead of escaping into the OkHttp
        // call.
        try {
            OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);

            //可以获取到当前连接的ip地址
            if (okhttpItemModel != null && connection != null && connection.route() != null && connection.route().socketAddress() != null) {
                InetSocketAddress inetSocketAddress = connection.route().socketAddress();
                if (inetSocketAddress != null) {
                    // Logs the connection's toString at info level on each acquisition.
                    Logger2.info(TAG, "ConnectionInfo：%s", connection.toString());

                    // Only the DnsInetSocketAddress subtype carries a DnsDetail; a plain
                    // InetSocketAddress leaves networkType and networkTypeUniqueMark as they were.
                    if (inetSocketAddress instanceof DnsInetSocketAddress) {
                        DnsDetail dnsDetail = ((DnsInetSocketAddress) inetSocketAddress).dnsDetail;
                        if (dnsDetail != null) {
                            okhttpItemModel.networkType = String.valueOf(dnsDetail.ipType);
                            okhttpItemModel.networkTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                        }
                    }

                    InetAddress inetAddress = inetSocketAddress.getAddress();
                    if (inetAddress != null) {
                        // The host string comes through SensitiveApiGuard, and that same string
                        // decides the isIP code.
                        okhttpItemModel.ip = SensitiveApiGuard.getHostAddress(inetAddress);
                        okhttpItemModel.isIP = IpAddressUtils.isIPv6(okhttpItemModel.ip) ? IP_VERSION6 : IP_VERSION4;
                    }
                }
            }
        } catch (Throwable e) {
            // Only a message string is logged, with no Throwable argument.
            Logger2.error(TAG, "connectionAcquired:" + SafeCollections.getMessage(e));
        }

    }


    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);

        // These defaults stay when the socket address or its InetAddress is null; with a non-null
        // but unresolved address, the models get ip "" and isIP "0".
        String ip = "";
        boolean isIPv6 = false;
        if (inetSocketAddress != null) {
            InetAddress inetAddress = inetSocketAddress.getAddress();
            if (inetAddress != null) {
                ip = SensitiveApiGuard.getHostAddress(inetAddress);
                isIPv6 = IpAddressUtils.isIPv6(ip);
            }
        }


        if (retryDetailModel != null) {
            // Stamped once per failed route; a later failed attempt overwrites it.
            retryDetailModel.connectFailedTime = SystemClock.elapsedRealtime();

            // Address fields are written only when OkHttp passed an address; a null address leaves
            // ip, isIP and network type from earlier callbacks.
            if (inetSocketAddress != null) {
                if (inetSocketAddress instanceof DnsInetSocketAddress) {
                    DnsDetail dnsDetail = ((DnsInetSocketAddress) inetSocketAddress).dnsDetail;
                    if (dnsDetail != null) {
                        retryDetailModel.networkType = String.valueOf(dnsDetail.ipType);
                        retryDetailModel.networkTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                    }
                } else {
                    // A plain InetSocketAddress only logs a warning; ip and isIP are still written
                    // just below.
                    Logger2.warn(TAG, "miss PddInetSocketAddress");
                }

                retryDetailModel.ip = ip;
                retryDetailModel.isIP = isIPv6 ? IP_VERSION6 : IP_VERSION4;
            }

        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            // The item model gets the same fields, using the ip and isIPv6 values computed once
            // above.
            okhttpItemModel.connectFailedTime = SystemClock.elapsedRealtime();

            if (inetSocketAddress != null) {
                if (inetSocketAddress instanceof DnsInetSocketAddress) {
                    DnsDetail dnsDetail = ((DnsInetSocketAddress) inetSocketAddress).dnsDetail;
                    if (dnsDetail != null) {
                        okhttpItemModel.networkType = String.valueOf(dnsDetail.ipType);
                        okhttpItemModel.networkTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                    }
                } else {
                    Logger2.warn(TAG, "miss PddInetSocketAddress");
                }

                okhttpItemModel.ip = ip;
                okhttpItemModel.isIP = isIPv6 ? IP_VERSION6 : IP_VERSION4;
            }
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);

        RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(call);

        // Same address extraction as connectFailed, but here it records the address that actually
        // connected, so a success after a failed route replaces the failed route's ip.
        String ip = "";
        boolean isIPv6 = false;
        if (inetSocketAddress != null) {
            InetAddress inetAddress = inetSocketAddress.getAddress();
            if (inetAddress != null) {
                ip = SensitiveApiGuard.getHostAddress(inetAddress);
                isIPv6 = IpAddressUtils.isIPv6(ip);
            }
        }


        if (retryDetailModel != null) {
            // connectEnd minus connectStart gives this attempt's socket plus TLS setup time, for
            // example 3200 − 3050 = 150 ms.
            retryDetailModel.connectEnd = SystemClock.elapsedRealtime();

            if (inetSocketAddress != null) {
                if (inetSocketAddress instanceof DnsInetSocketAddress) {
                    DnsDetail dnsDetail = ((DnsInetSocketAddress) inetSocketAddress).dnsDetail;
                    if (dnsDetail != null) {
                        retryDetailModel.networkType = String.valueOf(dnsDetail.ipType);
                        retryDetailModel.networkTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                    }
                } else {
                    Logger2.warn(TAG, "miss PddInetSocketAddress");
                }
                retryDetailModel.ip = ip;
                retryDetailModel.isIP = isIPv6 ? IP_VERSION6 : IP_VERSION4;
            }

        }

        OkhttpItemModel okhttpItemModel = RequestDetailUtils.getOkhttpItemModel(call);
        if (okhttpItemModel != null) {
            okhttpItemModel.connectEnd = SystemClock.elapsedRealtime();

            if (inetSocketAddress != null) {
                if (inetSocketAddress instanceof DnsInetSocketAddress) {
                    DnsDetail dnsDetail = ((DnsInetSocketAddress) inetSocketAddress).dnsDetail;
                    if (dnsDetail != null) {
                        okhttpItemModel.networkType = String.valueOf(dnsDetail.ipType);
                        okhttpItemModel.networkTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                    }
                } else {
                    Logger2.warn(TAG, "miss PddInetSocketAddress");
                }
                okhttpItemModel.ip = ip;
                okhttpItemModel.isIP = isIPv6 ? IP_VERSION6 : IP_VERSION4;
            }

        }

    }

}
