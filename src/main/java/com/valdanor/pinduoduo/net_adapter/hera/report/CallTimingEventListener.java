/*
 * Stamps the phases of an OkHttp call with SystemClock.elapsedRealtime() milliseconds into a
 * FastWebTimingModel carried as a tag on the call's Request. On callStart it also splits the URL
 * into scheme, host and path through UrlUtils2. Each callback first calls super and then looks the
 * model up through getRequestModel; with no such tag it records nothing, so untagged requests pass
 * through untouched. The listener keeps no fields, so all state lives on the tagged model, and a
 * later callback of the same kind overwrites the earlier value. Durations come from differences of
 * these stamps: for example, dnsEndTime 1500 minus dnsStartTime 1420 gives 80 ms.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.SystemClock;

import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.utils.UrlUtils2;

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

public class CallTimingEventListener extends EventListener {
    @Override
    public void callStart(Call call) {
        // The base EventListener methods do nothing, so calling super first only keeps the
        // override chain intact for subclasses.
        super.callStart(call);

        // Null when the Request carries no FastWebTimingModel tag, which turns every step below
        // into a no-op for that call.
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {

            // When redirects are being merged, the start time goes to redirectCallStartTime and
            // startTime keeps the value recorded earlier. Otherwise startTime is
            // overwritten.
            if (fastWebTimingModel.isNeedMergeRedirect) {
                // With merging, if the first leg stamped startTime = 1000 and the next leg starts
                // at 1300, redirectCallStartTime becomes 1300 while startTime stays 1000, so the
                // total span still counts from 1000.
                fastWebTimingModel.redirectCallStartTime = SystemClock.elapsedRealtime();
            } else {
                fastWebTimingModel.startTime = SystemClock.elapsedRealtime();
            }


            if (call != null && call.request() != null) {
                String url = call.request().url().toString();
                if (url != null) {
                    // Runs on every callStart that finds the model, so if more than one call sees
                    // the same model, the latest call's URL parts replace the earlier ones.
                    fastWebTimingModel.scheme = UrlUtils2.getScheme(url);
                    fastWebTimingModel.host = UrlUtils2.getHost(url);
                    fastWebTimingModel.path = UrlUtils2.getPath(url);
                }
            }
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // Both DNS callbacks set hasDnsProcess to true, so either one alone is enough. When OkHttp
            // reuses a pooled connection, neither callback fires and the flag keeps its earlier
            // value.
            fastWebTimingModel.hasDnsProcess = true;
            // Pairs with dnsEndTime; if only one of the two DNS callbacks fires, the other field
            // keeps whatever it held before.
            fastWebTimingModel.dnsStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.hasDnsProcess = true;
            fastWebTimingModel.dnsEndTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // OkHttp fires connectStart once per route it tries, so after a failed attempt and a
            // retry this holds the start of the last attempt.
            fastWebTimingModel.connectStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // Fires only when a new TLS connection is set up; for plain HTTP or a reused
            // connection, sslStartTime and sslEndTime are left as they were.
            fastWebTimingModel.sslStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.sslEndTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // Set only when a route connects; a failing attempt reaches connectFailed instead, and
            // a later success still stamps this field.
            fastWebTimingModel.connectEndTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // Each failed route overwrites this, so with two failed routes only the second failure
            // time remains.
            fastWebTimingModel.connectFailedTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // Nothing is recorded when a connection is acquired or released; only the base no-op runs.
        super.connectionAcquired(call, connection);

    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // The header stamps bracket writing the request line and headers;
            // requestHeadersEndTime minus requestHeadersStartTime is that write time.
            fastWebTimingModel.requestHeadersStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.requestHeadersEndTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // OkHttp reports body events only for requests that carry a body, so for a GET both
            // body fields keep their prior values.
            fastWebTimingModel.requestBodyStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // byteCount is not stored; only the end time is kept.
            fastWebTimingModel.requestBodyEndTime = SystemClock.elapsedRealtime();
        }

    }

    /**
     * Only the failure time is kept; the exception itself is not recorded. responseFailed works
     * the same way. Stock okhttp 3.12 has no such EventListener callbacks, so nothing calls
     * these two.
     */
    public void requestFailed(Call call, IOException ioe) {
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.requestFailedTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // Stamped when OkHttp begins reading the response headers; the gap from the last
            // request stamp to this one covers the wait until the first reply is read.
            fastWebTimingModel.responseHeadersStartTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // This field is named responseHeadersEnd, without the Time suffix used by the other
            // fields.
            fastWebTimingModel.responseHeadersEnd = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.responseBodyStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);

        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            // byteCount is ignored; only the moment the body finished is stored.
            fastWebTimingModel.responseBodyEndTime = SystemClock.elapsedRealtime();
        }
    }

    public void responseFailed(Call call, IOException ioe) {
        FastWebTimingModel fastWebTimingModel = getRequestModel(call);
        if (fastWebTimingModel != null) {
            fastWebTimingModel.responseFailedTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void callEnd(Call call) {
        // Neither callEnd nor callFailed writes to the model, so this class gives no end-of-call
        // or failure-of-call stamp.
        super.callEnd(call);

    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);

    }


    /**
     * Request.tag(Class) returns the object stored under FastWebTimingModel.class when the Request
     * was built, or null if none was stored; a null call or request also yields null, which every
     * callback treats as nothing to record.
     */
    private static FastWebTimingModel getRequestModel(Call call) {

        FastWebTimingModel fastWebTimingModel = null;
        if (call != null && call.request() != null) {
            fastWebTimingModel = call.request().tag(FastWebTimingModel.class);
        }
        return fastWebTimingModel;
    }


}
