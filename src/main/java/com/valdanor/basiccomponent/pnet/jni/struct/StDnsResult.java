package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;

/**
 * A resolution handed back to the native client.
 */
public class StDnsResult {
    public ArrayList<String> ips;
    /**
     * A TDnsType value.
     */
    public int dnsType;
    public long ttl;
}
