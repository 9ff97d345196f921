package com.valdanor.basiccomponent.nova_adaptor.base;

import java.util.List;

/**
 * Configs handed to libNovaAdaptor; the fields keep the names of the remote-config JSON keys.
 */
public class NovaAdaptorConfigStruct {

    /**
     * Timeouts in milliseconds of the three resolvers.
     */
    public static class NovaParamConfig {
        public int gslb_timeout;
        public int httpdns_timeout;
        public int localdns_timeout;
    }

    public static class NovaAdaptorBaseConfig {
        /**
         * Hosts that must not be resolved to IPv6.
         */
        public List<String> ipv6BlackHostList;
        /**
         * Hosts whose resolutions are reported.
         */
        public List<String> coreHostReportList;
    }
}
