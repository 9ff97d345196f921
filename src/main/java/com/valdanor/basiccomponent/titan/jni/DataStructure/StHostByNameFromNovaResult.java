package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IPs nova resolved for a host, the CNAME it redirected to and the IP type of the list.
 */
public class StHostByNameFromNovaResult {
    public List<String> ips = new ArrayList<>();
    public String redirect = "";
    public int iptype;
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    public Map<String, String> extMap = new HashMap<>();

    @Override
    public String toString() {
        return "StHostByNameFromNovaResult{ips=" + ips + ", redirect='" + redirect + "', iptype=" + iptype + ", gslbcache="
                + gslbcache + ", httpdnscache=" + httpdnscache + ", uidstate=" + uidstate + ", extMap=" + extMap + '}';
    }
}
