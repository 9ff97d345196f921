/*
 * Immutable request description built through the nested Builder, whose fields the builder
 * constructor copies one to one. That constructor also normalises the headers, turning a non-empty
 * content type into a single lowercase "content-type" entry, and replaces a null method or
 * DNS-source enum with GET or kDnsType_unknown before storing its int value. The package-private
 * no-argument constructor gives empty maps and -1 timeouts, whereas a built request leaves null
 * any map not set on the builder. Extra objects travel in extraDatas under keys from ExtraDataEnum
 * and are read back by getRequestDetailModel.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.util.ArrayList;
import java.util.HashMap;

public class StRequest {

    final String url;
    final HashMap<String, ArrayList<String>> headers;
    final byte[] body;
    final String contentType;
    /**
     * Holds the TMethodType's int value rather than the enum.
     */
    final int method;
    final int timeout;
    final int readTimeToFirstByteTimeout;
    final int readIntervalTimeout;
    final boolean certificatePinning;
    final HashMap<String, ArrayList<String>> preResolvedIPs;
    /**
     * Int value of a TDnsType, never derived from a null enum.
     */
    final int preResolvedIPsSource;
    final HashMap<String, ArrayList<String>> backupIPs;
    final boolean disableConnReuse;
    final boolean http3;

    final boolean extAssumesHttp3Capable;
    final boolean extQuicDisable0Rtt;
    final int extDelayStartTimeoutMs;
    final long extNetworkHandle;
    final boolean extDefaultNetworkFallback;
    final boolean extSkipCertificateVerify;
    final boolean extNovaHttpDnsAllowExpired;

    final HashMap<String, Object> extraDatas;
    final HashMap<String, String> novaExtraData;
    final String extChannelHost;

    /**
     * String keys for extraDatas; RequestDetailModel is the key that getRequestDetailModel reads.
     */
    public enum ExtraDataEnum {
        RequestDetailModel("RequestDetailModel"),
        ;

        private String value;

        ExtraDataEnum(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }

    public HashMap<String, Object> getExtraDatas() {
        return extraDatas;
    }

    /**
     * Returns null when extraDatas is null, when the key is absent, or when the stored object is
     * not a RequestDetail, in which case the failed cast is swallowed.
     */
    public RequestDetail getRequestDetailModel() {
        try {
            if (extraDatas != null) {
                Object obj = extraDatas.get(ExtraDataEnum.RequestDetailModel.value());
                if (obj != null) {
                    return (RequestDetail) obj;
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Creates a request with default values.
     */
    StRequest() {
        // Unlike a built request, every map here starts empty and every timeout at -1;
        // extNovaHttpDnsAllowExpired is the only flag that defaults to true.
        this.url = "";
        this.headers = new HashMap<>();
        this.body = null;
        this.contentType = "";
        this.method = TMethodType.GET.value();
        this.timeout = -1;
        this.readTimeToFirstByteTimeout = -1;
        this.readIntervalTimeout = -1;
        this.certificatePinning = false;
        this.preResolvedIPs = new HashMap<>();
        this.preResolvedIPsSource = TDnsType.kDnsType_unknown.getValue();
        this.backupIPs = new HashMap<>();
        this.disableConnReuse = false;
        this.http3 = false;
        this.extraDatas = new HashMap<>();
        this.novaExtraData = new HashMap<>();

        this.extChannelHost = "";
        this.extAssumesHttp3Capable = false;
        this.extQuicDisable0Rtt = false;
        this.extDelayStartTimeoutMs = 0;
        this.extNetworkHandle = 0L;
        this.extDefaultNetworkFallback = false;
        this.extSkipCertificateVerify = false;
        this.extNovaHttpDnsAllowExpired = true;
    }

    /**
     * Headers, the body and every map are shared by reference with the builder rather than copied.
     */
    StRequest(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.headers = builder.headers;
        // When both headers and a non-empty content type exist, both common spellings are removed
        // and one "content-type" entry holding only contentType is added. Example: headers
        // {"Content-Type": ["text/plain"]} with contentType "application/json" end as
        // {"content-type": ["application/json"]}. With null headers the content type is kept only
        // in its field.
        if (headers != null) {
            if (!TextUtils.isEmpty(this.contentType)) {
                // This edits the map held by the builder, which Builder.headers made as a shallow
                // copy, so the caller's original map is left unchanged.
                headers.remove("content-type");
                headers.remove("Content-Type");
                final ArrayList<String> argnamevalues = new ArrayList<String>(1);
                argnamevalues.add(this.contentType);
                SafeCollections.put(headers, "content-type", argnamevalues);
            }
        }
        // A null passed to Builder.method falls back to GET here.
        if (null != builder.method) {
            this.method = builder.method.value();
        } else {
            this.method = TMethodType.GET.value();
        }
        this.timeout = builder.timeout;
        this.readTimeToFirstByteTimeout = builder.readTimeToFirstByteTimeout;
        this.readIntervalTimeout = builder.readIntervalTimeout;
        this.certificatePinning = builder.certificatePinning;
        this.preResolvedIPs = builder.preResolvedIPs;
        if (null != builder.preResolvedIPsSource) {
            this.preResolvedIPsSource = builder.preResolvedIPsSource.getValue();
        } else {
            this.preResolvedIPsSource = TDnsType.kDnsType_unknown.getValue();
        }
        this.backupIPs = builder.backupIPs;
        this.disableConnReuse = builder.disableConnReuse;
        this.http3 = builder.http3;
        this.extraDatas = builder.extraDatas;
        this.extChannelHost = builder.extChannelHost;
        this.novaExtraData = builder.novaExtraData;
        this.extAssumesHttp3Capable = builder.extAssumesHttp3Capable;
        this.extQuicDisable0Rtt = builder.extQuicDisable0Rtt;
        this.extDelayStartTimeoutMs = builder.extDelayStartTimeoutMs;
        this.extNetworkHandle = builder.extNetworkHandle;
        this.extDefaultNetworkFallback = builder.extDefaultNetworkFallback;
        this.extSkipCertificateVerify = builder.extSkipCertificateVerify;
        this.extNovaHttpDnsAllowExpired = builder.extNovaHttpDnsAllowExpired;
    }


    /**
     * Lists only url, headers, method, timeout, certificatePinning and extraDatas; the body and
     * the other fields are left out.
     */
    @Override
    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer("StRequest{");
        stringBuffer.append("url='").append(url).append('\'');
        stringBuffer.append(", headers=").append(headers);
        stringBuffer.append(", method=").append(method);
        stringBuffer.append(", timeout=").append(timeout);
        stringBuffer.append(", certificatePinning=").append(certificatePinning);
        stringBuffer.append(", extraDatas=").append(extraDatas);
        stringBuffer.append('}');
        return stringBuffer.toString();
    }

    /**
     * Scalar defaults match the no-argument constructor, but url, extChannelHost and every map
     * stay null until set.
     */
    public static class Builder {

        String url;
        HashMap<String, ArrayList<String>> headers;
        byte[] body;
        String contentType = "";
        TMethodType method = TMethodType.GET;
        int timeout = -1;
        int readTimeToFirstByteTimeout = -1;
        int readIntervalTimeout = -1;
        TDnsType preResolvedIPsSource = TDnsType.kDnsType_unknown;

        boolean certificatePinning = false;
        HashMap<String, ArrayList<String>> preResolvedIPs;
        HashMap<String, ArrayList<String>> backupIPs;
        boolean disableConnReuse = false;

        boolean http3 = false;
        HashMap<String, Object> extraDatas;
        HashMap<String, String> novaExtraData;
        String extChannelHost;

        boolean extAssumesHttp3Capable = false;
        boolean extQuicDisable0Rtt = false;
        int extDelayStartTimeoutMs = 0;
        long extNetworkHandle = 0L;
        boolean extDefaultNetworkFallback = false;
        boolean extSkipCertificateVerify = false;
        boolean extNovaHttpDnsAllowExpired = true;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Takes a shallow copy, so the content-type rewrite does not touch the caller's map,
         * though the value lists are shared; a null argument keeps any headers set earlier.
         */
        public Builder headers(HashMap<String, ArrayList<String>> headers) {
            if (headers != null) {
                this.headers = new HashMap<>(headers);
            }
            return this;
        }

        /**
         * Body and content type are set together; a null or empty contentType leaves the headers
         * unchanged at build time.
         */
        public Builder body(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder readTimeToFirstByteTimeout(int readTimeToFirstByteTimeout) {
            this.readTimeToFirstByteTimeout = readTimeToFirstByteTimeout;
            return this;
        }

        public Builder readIntervalTimeout(int readIntervalTimeout) {
            this.readIntervalTimeout = readIntervalTimeout;
            return this;
        }

        public Builder method(TMethodType method) {
            this.method = method;
            return this;
        }

        public Builder certificatePinning(boolean bCertificatePinning) {
            certificatePinning = bCertificatePinning;
            return this;
        }

        /**
         * Stored by reference; getRequestDetailModel later reads its RequestDetailModel entry.
         */
        public Builder extraData(HashMap<String, Object> extraDatas) {
            this.extraDatas = extraDatas;
            return this;
        }

        public Builder novaExtraData(HashMap<String, String> novaExtraData) {
            this.novaExtraData = novaExtraData;
            return this;
        }

        public Builder preResolvedIPs(HashMap<String, ArrayList<String>> preResolvedIPs) {
            this.preResolvedIPs = preResolvedIPs;
            return this;
        }

        /**
         * Null is accepted and becomes kDnsType_unknown when built.
         */
        public Builder preResolvedIPsSource(TDnsType dnsType) {
            this.preResolvedIPsSource = dnsType;
            return this;
        }

        public Builder backupIPs(HashMap<String, ArrayList<String>> backupIPs) {
            this.backupIPs = backupIPs;
            return this;
        }

        public Builder disableConnReuse(boolean disableConnReuse) {
            this.disableConnReuse = disableConnReuse;
            return this;
        }

        public Builder http3(boolean http3) {
            this.http3 = http3;
            return this;
        }

        public Builder extChannelHost(String extChannelHost) {
            this.extChannelHost = extChannelHost;
            return this;
        }

        public Builder extAssumesHttp3Capable(boolean extAssumesHttp3Capable) {
            this.extAssumesHttp3Capable = extAssumesHttp3Capable;
            return this;
        }

        public Builder extQuicDisable0Rtt(boolean extQuicDisable0Rtt) {
            this.extQuicDisable0Rtt = extQuicDisable0Rtt;
            return this;
        }

        public Builder extDelayStartTimeoutMs(int extDelayStartTimeoutMs) {
            this.extDelayStartTimeoutMs = extDelayStartTimeoutMs;
            return this;
        }

        public Builder extNetworkHandle(long extNetworkHandle) {
            this.extNetworkHandle = extNetworkHandle;
            return this;
        }

        public Builder extDefaultNetworkFallback(boolean extDefaultNetworkFallback) {
            this.extDefaultNetworkFallback = extDefaultNetworkFallback;
            return this;
        }

        public Builder extSkipCertificateVerify(boolean extSkipCertificateVerify) {
            this.extSkipCertificateVerify = extSkipCertificateVerify;
            return this;
        }

        public Builder extNovaHttpDnsAllowExpired(boolean extNovaHttpDnsAllowExpired) {
            this.extNovaHttpDnsAllowExpired = extNovaHttpDnsAllowExpired;
            return this;
        }

        /**
         * Each call creates a new StRequest that shares this builder's maps, and the content-type
         * step edits the builder's headers map in place.
         */
        public StRequest build() {
            return new StRequest(this);
        }
    }
}
