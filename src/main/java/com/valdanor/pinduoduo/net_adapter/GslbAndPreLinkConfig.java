package com.valdanor.pinduoduo.net_adapter;

import java.util.List;

/**
 * Hosts for which GSLB and pre-linking apply (regular expressions), and the APIs to pre-link.
 */
public class GslbAndPreLinkConfig {
    public String enableHostPattern = "";
    public String disableHostPattern = "";
    public List<String> preLinkApis;
}
