package com.melvetor.android.common.http.monitor;

public class ApiCallTypes {

    public enum ChannelType {
        NetChannelUnknown("unknown"),
        NetChannelHttp("http"),
        NetChannelHttps("https"),
        NetChannelTitanLongLink("titan"),
        NetChannelTitanLongLinkNew("titan_new");

        public final String label;

        ChannelType(String label) {
            this.label = label;
        }
    }

    public enum MethodType {
        HttpMethodGet("GET"),
        HttpMethodPost("POST"),
        HttpMethodDelete("DELETE"),
        HttpMethodPut("PUT");

        public final String label;

        MethodType(String label) {
            this.label = label;
        }
    }
}
