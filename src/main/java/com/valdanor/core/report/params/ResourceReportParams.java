/*
 * Builds the parameters for a resource report. The builder fills string tags (code, image format,
 * protocol, IP type, server IP) and long timing and size metrics. build() passes them to the base
 * with extras and float fields as null, so those two maps end up empty. The builder's type field
 * starts as IMAGE_RESOURCE_REPORT, and the base's sampled and urgent flags are always false.
 */
package com.valdanor.core.report.params;

import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.dns.ip.IpVersion;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源上报参数
 */
public class ResourceReportParams extends BaseReportParams {

    private ResourceReportParams(Builder builder) {
        // Each long metric becomes a one-element list, so addRspT(35) is reported as rspT=[35].
        super(builder.type, builder.id, builder.tags, null,
                withoutNullValues(builder.longFields), null,
                false, builder.sampled, false
        );
    }

    public static class Builder {
        private final Map<String, String> tags = new HashMap<>();
        private final Map<String, Long> longFields = new HashMap<>();
        private ReportType type = ReportType.IMAGE_RESOURCE_REPORT;
        private boolean sampled;
        private String id;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder addCode(int code) {
            // Stored as a decimal string, so 404 becomes "404".
            SafeCollections.put(tags, "code", String.valueOf(code));
            return this;
        }

        public Builder addImgFormat(String imgFormat) {
            SafeCollections.put(tags, "imgFormat", imgFormat);
            return this;
        }

        public Builder addProtocol(String protocol) {
            SafeCollections.put(tags, "protocol", protocol);
            return this;
        }

        /**
         * Stores the enum's description text; a null ipVersion throws a NullPointerException here.
         */
        public Builder addIpType(IpVersion ipVersion) {
            SafeCollections.put(tags, "ipType", ipVersion.getDescription());
            return this;
        }

        public Builder addServerIp(String serverIp) {
            SafeCollections.put(tags, "serverIp", serverIp);
            return this;
        }

        public Builder addRspT(long rspT) {
            // One value per key, so a second addRspT call replaces the first.
            SafeCollections.put(longFields, "rspT", rspT);
            return this;
        }

        public Builder addRspP(long rspP) {
            SafeCollections.put(longFields, "rspP", rspP);
            return this;
        }

        public Builder addDnsT(long dns) {
            SafeCollections.put(longFields, "dnsT", dns);
            return this;
        }

        public Builder addConnT(long connT) {
            SafeCollections.put(longFields, "connT", connT);
            return this;
        }

        public Builder addLatencyT(long latencyT) {
            SafeCollections.put(longFields, "latencyT", latencyT);
            return this;
        }

        public ResourceReportParams build() {
            return new ResourceReportParams(this);
        }
    }
}
