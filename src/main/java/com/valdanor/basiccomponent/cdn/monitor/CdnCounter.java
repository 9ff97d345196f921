/*
 * Keeps process-wide counts, per domain, of connect failures since the last successful connect.
 * The event listener increments the count on each failed connect and resets it to zero on each
 * completed one. Both updates skip IPs that IpAddressUtils.shouldIgnore rejects. getCount returns
 * 0 for a null or unseen domain.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CdnCounter {
    /**
     * Shared by all listeners and threads. An entry is created on its domain's first update and is
     * never removed in this class.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();

    public static long getCount(String domain) {
        if (domain == null) {
            return 0L;
        }
        AtomicInteger atomicInteger = SafeCollections.get(counters, domain);
        return atomicInteger != null ? atomicInteger.get() : 0L;
    }

    public static void resetCount(String domain, String cdnIp) {
        if (domain == null || cdnIp == null) {
            return;
        }
        if (IpAddressUtils.shouldIgnore(cdnIp)) {
            return;
        }
        AtomicInteger atomicInteger = SafeCollections.get(counters, domain);
        if (atomicInteger == null) {
            // If another thread created the entry after the lookup, putIfAbsent returns that entry
            // and it is reset instead, so the reset is not lost.
            AtomicInteger previous = counters.putIfAbsent(domain, new AtomicInteger(0));
            if (previous != null) {
                previous.set(0);
            }
        } else {
            atomicInteger.set(0);
        }
    }

    public static void incrementCount(String domain, String cdnIp) {
        if (domain == null || cdnIp == null) {
            return;
        }
        if (IpAddressUtils.shouldIgnore(cdnIp)) {
            return;
        }
        AtomicInteger atomicInteger = SafeCollections.get(counters, domain);
        if (atomicInteger == null) {
            // A new entry starts at 1 because it already records this failure. If another thread
            // inserted first, its counter is incremented instead, so no failure is dropped.
            AtomicInteger previous = counters.putIfAbsent(domain, new AtomicInteger(1));
            if (previous != null) {
                previous.incrementAndGet();
            }
        } else {
            atomicInteger.incrementAndGet();
        }
    }
}
