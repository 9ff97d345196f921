package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;
import java.util.Map;

/**
 * GSLB answer for a host: the host to use instead, the zone it lies in and where the answer came
 * from. gslbcache -1 means no native library, -2 nova not initialised.
 */
public class StHostRedirectInfo {
    public String redirect = "";
    public String zone = "";
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    public Map<String, String> extMap = new HashMap<>();

    @Override
    public String toString() {
        return "StHostRedirectInfo{redirect='" + redirect + "', zone='" + zone + "', gslbcache=" + gslbcache
                + ", httpdnscache=" + httpdnscache + ", uidstate=" + uidstate + ", extMap=" + extMap + '}';
    }
}
