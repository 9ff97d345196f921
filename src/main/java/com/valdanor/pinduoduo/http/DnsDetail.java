/*
 * Carries DNS lookup details: an integer IP type, a string mark that goes with it, and an optional
 * map of extra string pairs, with a toString for logging.
 */
package com.valdanor.pinduoduo.http;

import java.util.Map;

public class DnsDetail {
    public int ipType;

    public String ipTypeUniqueMark = "";

    /**
     * Stays null when the two-argument constructor is used.
     */
    public Map<String, String> extraInfo;

    public DnsDetail(int ipType, String ipTypeUniqueMark) {
        this.ipType = ipType;
        this.ipTypeUniqueMark = ipTypeUniqueMark;
    }

    public DnsDetail(int ipType, String ipTypeUniqueMark, Map<String, String> extraInfo) {
        this.ipType = ipType;
        this.ipTypeUniqueMark = ipTypeUniqueMark;
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        return "DnsDetail{" +
                "ipType=" + ipType +
                ", ipTypeUniqueMark='" + ipTypeUniqueMark + '\'' +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
