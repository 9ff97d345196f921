/*
 * Builds the parameters for an API report. The builder fills three maps: string tags, string
 * extras and long metrics. build() hands them to the base class with type API_REPORT, and each
 * long metric becomes a one-element list. Two sets of setter names write the same keys, so
 * whichever setter runs last for a key wins. The H5 and ignore flags are stored in the base's
 * debug and urgent flags and read back through isH5() and isIgnore().
 */
package com.valdanor.core.report.params;

import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报具体的API参数
 */
public class ApiReportParams extends BaseReportParams {

    /**
     * Tags and extras pass through as they are, and long fields go through withoutNullValues.
     * Float fields are passed as null, so the base ends up with an empty float map.
     */
    private ApiReportParams(Builder builder) {
        super(ReportType.API_REPORT, builder.id, builder.tags, builder.extras,
                withoutNullValues(builder.longFields),
                null, builder.sampled, builder.debug, builder.urgent
        );
    }

    public static class Builder {
        /**
         * Starts with method=GET from the constructor; addMethod or method() replaces that value.
         */
        private final Map<String, String> tags = new HashMap<>();
        /**
         * 仅上报long类型的数据
         */
        private final Map<String, Long> longFields = new HashMap<>();

        /**
         * Filled only with logId and real_cip, by addLogId or traceId and by addRealCip.
         */
        private final Map<String, String> extras = new HashMap<>();
        private boolean sampled;
        private boolean debug, urgent;
        /**
         * Stays null until setId or url() is called.
         */
        private String id;

        public Builder() {
            SafeCollections.put(tags, "method", "GET");
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder addLogId(String logId) {
            SafeCollections.put(extras, "logId", logId);
            return this;
        }

        public Builder addSrcPageId(String srcPageId) {
            SafeCollections.put(tags, "srcPageId", srcPageId);
            return this;
        }

        public Builder addVip(String vip) {
            SafeCollections.put(tags, "vip", vip);
            return this;
        }

        /**
         * The int is stored as a decimal string, so code 200 becomes the tag "200"; addConn stores
         * its value the same way.
         */
        public Builder addCode(int code) {
            SafeCollections.put(tags, "code", String.valueOf(code));
            return this;
        }

        public Builder addConn(int conn) {
            SafeCollections.put(tags, "conn", String.valueOf(conn));
            return this;
        }

        public Builder addAsn(String asn) {
            SafeCollections.put(tags, "asn", asn);
            return this;
        }

        public Builder addIpSrc(String ipSrc) {
            SafeCollections.put(tags, "ipSrc", ipSrc);
            return this;
        }

        public Builder addIsForeground(String isForeground) {
            SafeCollections.put(tags, "isForeground", isForeground);
            return this;
        }

        /**
         * Long metrics keep one value per key, so a second addRspT or totalCost call replaces the
         * first.
         */
        public Builder addRspT(long rspT) {
            SafeCollections.put(longFields, "rspT", rspT);
            return this;
        }

        public Builder addNetRspT(long netRspT) {
            SafeCollections.put(longFields, "netRspT", netRspT);
            return this;
        }

        public Builder addSrvRspT(long srvRspT) {
            SafeCollections.put(longFields, "srvRspT", srvRspT);
            return this;
        }

        public Builder addReqP(long reqP) {
            SafeCollections.put(longFields, "reqP", reqP);
            return this;
        }

        public Builder addRspP(long rspP) {
            SafeCollections.put(longFields, "rspP", rspP);
            return this;
        }

        public Builder addRealCip(String realCip) {
            SafeCollections.put(extras, "real_cip", realCip);
            return this;
        }

        public Builder addMethod(String method) {
            SafeCollections.put(tags, "method", method);
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        /*
         * The names the request monitor's API report uses for the fields above; the three it adds
         * (business tag, network type, process) go to the tags and the sample value to the long
         * fields.
         */
        public Builder url(String url) {
            // Each alias forwards to the matching setter, so url("a") followed by setId("b")
            // leaves the id as "b".
            return setId(url);
        }

        public Builder method(String method) {
            return addMethod(method);
        }

        public Builder ip(String ip) {
            return addVip(ip);
        }

        public Builder traceId(String traceId) {
            return addLogId(traceId);
        }

        public Builder connType(int connType) {
            return addConn(connType);
        }

        public Builder totalCost(long cost) {
            return addRspT(cost);
        }

        public Builder netCost(long cost) {
            return addNetRspT(cost);
        }

        public Builder serverCost(long cost) {
            return addSrvRspT(cost);
        }

        public Builder foreground(String foreground) {
            return addIsForeground(foreground);
        }

        public Builder ipType(String ipType) {
            return addIpSrc(ipType);
        }

        public Builder sendSize(long size) {
            return addReqP(size);
        }

        public Builder recvSize(long size) {
            return addRspP(size);
        }

        /**
         * Stored in the debug flag, so a later setDebug call overrides it, and the built object's
         * isH5() reads that same flag back.
         */
        public Builder isH5(boolean h5) {
            return setDebug(h5);
        }

        /**
         * Stored in the urgent flag; setUrgent and ignore overwrite each other, and isIgnore()
         * reads the result.
         */
        public Builder ignore(boolean ignore) {
            return setUrgent(ignore);
        }

        /**
         * The int is widened to long to fit the long-field map, so 5 is stored as 5L and reported
         * as the list [5].
         */
        public Builder sampleValue(int sampleValue) {
            SafeCollections.put(longFields, "sample_value", (long) sampleValue);
            return this;
        }

        public Builder bizTag(String bizTag) {
            SafeCollections.put(tags, "biz_tag", bizTag);
            return this;
        }

        public Builder networkType(String networkType) {
            SafeCollections.put(tags, "network_type", networkType);
            return this;
        }

        public Builder processName(String processName) {
            SafeCollections.put(tags, "process_name", processName);
            return this;
        }

        /**
         * Each call creates a new params object from the builder's current maps. The base copies
         * those maps, so builder changes made after build() do not reach an object already built.
         */
        public ApiReportParams build() {
            return new ApiReportParams(this);
        }
    }

    /**
     * Returns the same value as isDebug().
     */
    public boolean isH5() {
        return isDebug();
    }

    public boolean isIgnore() {
        return isUrgent();
    }
}
