/*
 * Immutable description of a connection to open ahead of time, assembled with the nested Builder.
 * The constructor turns the builder's DNS type enum into its int value, so a null source becomes
 * the value of kDnsType_unknown.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class StPreConnectJob {
    final String host;
    final int port;
    final boolean https;
    final boolean priorityHttp3;
    /**
     * Stored as passed to the builder, not copied; it is null when preResolvedIPs was never set.
     */
    final HashMap<String, ArrayList<String>> preResolvedIPs;
    final int preResolvedIPsSource;

    StPreConnectJob(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.https = builder.https;
        this.priorityHttp3 = builder.priorityHttp3;
        this.preResolvedIPs = builder.preResolvedIPs;

        if (null != builder.preResolvedIPsSource) {
            this.preResolvedIPsSource = builder.preResolvedIPsSource.getValue();
        } else {
            this.preResolvedIPsSource = TDnsType.kDnsType_unknown.getValue();
        }
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    /**
     * Defaults: empty host, port 0, https true, priorityHttp3 false, no pre-resolved IPs and an
     * unknown source.
     */
    public static class Builder {
        String host = "";
        int port = 0;

        boolean https = true;
        boolean priorityHttp3;
        HashMap<String, ArrayList<String>> preResolvedIPs = null;
        TDnsType preResolvedIPsSource = TDnsType.kDnsType_unknown;

        public Builder hostPort(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Builder https(boolean bHttps) {
            this.https = bHttps;
            return this;
        }

        public Builder priorityHttp3(boolean priorityHttp3) {
            this.priorityHttp3 = priorityHttp3;
            return this;
        }

        /**
         * The map and its DNS source are set together; a null source is allowed and becomes
         * kDnsType_unknown in the constructor.
         */
        public Builder preResolvedIPs(HashMap<String, ArrayList<String>> preResolvedIPs, TDnsType preResolvedIPsSource) {
            this.preResolvedIPs = preResolvedIPs;
            this.preResolvedIPsSource = preResolvedIPsSource;
            return this;
        }

        public StPreConnectJob build() {
            return new StPreConnectJob(this);
        }
    }
}
