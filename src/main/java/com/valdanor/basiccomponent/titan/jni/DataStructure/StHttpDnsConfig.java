package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Where and how native asks the HTTP-DNS service.
 */
public class StHttpDnsConfig {
    public String scheme;
    public String[] serverIps;
    public String path;
    public String key;
    public HashMap<String, String> headers;
    public StNovaTTLInfo ttlInfo;

    public StHttpDnsConfig(String scheme, String[] serverIps, String path, String key,
                           HashMap<String, String> headers, StNovaTTLInfo ttlInfo) {
        this.scheme = scheme;
        this.serverIps = serverIps;
        this.path = path;
        this.key = key;
        this.headers = headers;
        this.ttlInfo = ttlInfo;
    }

    @Override
    public String toString() {
        return "StHttpDnsConfig{scheme='" + scheme + "', serverIps=" + Arrays.toString(serverIps) + ", path='" + path
                + "', headers=" + headers + ", ttlInfo=" + ttlInfo + '}';
    }
}
