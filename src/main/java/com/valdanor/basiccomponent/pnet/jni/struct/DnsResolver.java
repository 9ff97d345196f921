/*
 * Wraps an IDnsResolver delegate so that any Throwable from a lookup or a cancel is logged as a
 * warning instead of reaching the caller; a failed lookup yields null, the same value the built-in
 * no-op delegate returns.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class DnsResolver implements IDnsResolver {

    private final String TAG = "DnsResolver";
    /**
     * No-op fallback, kept only when the private constructor is used; its lookup returns null and
     * its cancel does nothing.
     */
    private IDnsResolver delegate = new IDnsResolver() {
        @Override
        public StDnsResult GetHostByName(String host, int timeout, int dnsType, HashMap<String, Object> extraDatas, int port) {
            return null;
        }

        @Override
        public void Cancel(int id) {

        }
    };

    private DnsResolver() {
    }

    /**
     * A null delegate is accepted; each later call then throws NullPointerException inside the
     * try, which is logged, so lookups return null.
     */
    public DnsResolver(IDnsResolver delegate) {
        this.delegate = delegate;
    }

    @Override
    public StDnsResult GetHostByName(String host, int timeout, int dnsType, HashMap<String, Object> extraDatas, int port) {
        StDnsResult result = null;
        try {
            result = delegate.GetHostByName(host, timeout, dnsType, extraDatas, port);
        } catch (Throwable t) {
            Logger2.warn(TAG, "GetHostByName:error:%s", SafeCollections.getMessage(t));
        }
        return result;
    }

    @Override
    public void Cancel(int id) {
        try {
            delegate.Cancel(id);
        } catch (Throwable t) {
            Logger2.warn(TAG, "Cancel error:%s", SafeCollections.getMessage(t));
        }
    }
}
