/*
 * Probes which IP stacks the device can route to and reports 0 for none, 1 for IPv4 only, 2 for
 * IPv6 only and 3 for both. getIpStack decides between a cached value and a fresh probe.
 * checkIpStack runs detectIpStack on the Network thread pool and waits on a latch for at most the
 * given timeout. detectIpStack combines two UDP route probes, hasIpv4 and hasIpv6, each of which
 * swallows its own errors and reports false on failure.
 */
package com.valdanor.basiccomponent.titan.util;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class IpStackUtils {
    private static final String TAG = "IpStackUtils";

    /**
     * Reference point for the cache window, set here only at class load; nothing in this class
     * advances it afterwards.
     */
    public static final AtomicLong lastCheckTime = new AtomicLong(0L);
    /**
     * Cache window in milliseconds: once more than 5000 ms have passed since lastCheckTime, every
     * call probes afresh.
     */
    private static long cacheTimeout = 5000;

    static {
        lastCheckTime.compareAndSet(0L, SystemClock.elapsedRealtime());
    }
    private static final Object lock = new Object();
    private static volatile int cachedIpStack = -1;

    /**
     * ipStack;   //0：none，1：ipv4，2：ipv6，3：双栈
     */
    public static int getIpStack(long timeout) {
        long now = SystemClock.elapsedRealtime();
        long last = lastCheckTime.get();
        // Example: with lastCheckTime at 1000 and now at 7000, 6000 > 5000, so the call probes
        // directly and leaves cachedIpStack untouched.
        boolean needRefresh = now - last > cacheTimeout;
        if (needRefresh) {
            return checkIpStack(timeout);
        } else if (cachedIpStack == -1) {
            // Double-checked lock so that only one thread runs the first probe inside the window;
            // cachedIpStack is volatile, so other threads see the stored value.
            synchronized (lock) {
                if (cachedIpStack == -1) {
                    cachedIpStack = checkIpStack(timeout);
                }
            }
            return cachedIpStack;
        } else {
            return cachedIpStack;
        }
    }

    private static int checkIpStack(long timeout) {
        // A timeout of zero or less would make the latch wait return at once, so 50 ms is used
        // instead.
        if (timeout <= 0) {
            timeout = 50;
        }
        // The array lets the pool task write a result the caller can read; if the wait times out
        // first, it still holds 0 and the call reports no stack.
        final int[] result = {0};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            ThreadPool.getInstance().computeTask(ThreadBiz.Network, "IpStackHelper#innerCheckIpIpStackFromJavaImpl", new NoLogRunnable() {
                @Override
                public void run() {
                    result[0] = detectIpStack();
                    latch.countDown();
                }
            });
            // The return value of await is ignored: a timeout and a completed probe both fall
            // through to reading result[0].
            latch.await(timeout, TimeUnit.MILLISECONDS);
            return SafeCollections.get(result, 0);
        } catch (Throwable e) {
            // Any failure, such as the pool rejecting the task or an interrupted wait, is reported
            // as 0.
            Logger.w(TAG, "checkIpIpStackFromJavaImpl:%d", SafeCollections.hashOf(e));
            return 0;
        }
    }

    private static int detectIpStack() {
        long now = SystemClock.elapsedRealtime();
        boolean hasIpv4 = hasIpv4();
        boolean hasIpv6 = hasIpv6();
        int ipStack = 0;
        // Example: IPv4 routable and IPv6 not gives 1; if neither is routable, no branch matches
        // and 0 remains.
        if (hasIpv4 && !hasIpv6) {
            ipStack = 1;
        } else if (!hasIpv4 && hasIpv6) {
            ipStack = 2;
        } else if (hasIpv4 && hasIpv6) {
            ipStack = 3;
        }

        Logger.i(TAG, "hasIpv4:%s,hasIpv6:%s, ipStack:%d ,cost:%d", hasIpv4, hasIpv6, ipStack, SystemClock.elapsedRealtime() - now);
        return ipStack;
    }

    // Connecting a UDP socket only selects a route; a usable local address means the stack is available.
    private static boolean hasIpv6() {
        boolean result = false;
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.connect(InetAddress.getByName("2001:db8::6"), 80);
            InetAddress localAddress = datagramSocket.getLocalAddress();
            // A wildcard local address means no route was chosen for this family, so it counts as
            // unavailable.
            result = localAddress != null && !localAddress.isAnyLocalAddress();
        } catch (Throwable th) {
            Logger.e(TAG, "hasIpv6 occur:error:%s", th.getMessage());
        } finally {
            // The socket is closed on success and on failure; a close error is only logged so it
            // cannot change the result.
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Throwable th) {
                    Logger.e(TAG, "socket close:%s", th.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Same probe as hasIpv6, but toward an IPv4 destination, so the chosen local address shows
     * whether an IPv4 route exists.
     */
    private static boolean hasIpv4() {
        boolean result = false;
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.connect(InetAddress.getByName("203.0.113.6"), 80);
            InetAddress localAddress = datagramSocket.getLocalAddress();
            result = localAddress != null && !localAddress.isAnyLocalAddress();
        } catch (Throwable th) {
            Logger.e(TAG, "hasIpv4 occur:error:%s", th.getMessage());
        } finally {
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Throwable th) {
                    Logger.e(TAG, "socket close:%s", th.getMessage());
                }
            }
        }
        return result;
    }


}
