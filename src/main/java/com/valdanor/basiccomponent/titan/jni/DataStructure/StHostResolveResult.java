package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IPs GSLB resolved for a host, by stack.
 */
public class StHostResolveResult {
    public List<String> ipv4 = new ArrayList<>();
    public List<String> ipv6 = new ArrayList<>();
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    public Map<String, String> extMap = new HashMap<>();

    @Override
    public String toString() {
        return "StHostResolveResult{ipv4=" + ipv4 + ", ipv6=" + ipv6 + ", gslbcache=" + gslbcache + ", httpdnscache="
                + httpdnscache + ", uidstate=" + uidstate + ", extMap=" + extMap + '}';
    }
}
