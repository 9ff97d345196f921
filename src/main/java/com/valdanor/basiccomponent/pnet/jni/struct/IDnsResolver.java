package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

/**
 * Resolves hosts for the native client (called from native code through DnsResolver).
 */
public interface IDnsResolver {
    StDnsResult GetHostByName(String host, int timeout, int dnsType, HashMap<String, Object> extraDatas, int port);

    void Cancel(int id);
}
