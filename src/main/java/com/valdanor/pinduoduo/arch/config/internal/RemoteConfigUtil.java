/*
 * Static helpers for the remote config code: method tracing, startup timing logs, MD5 checks and
 * hex digests, and strict digit parsing. No state is shared except the log tag used by the timing
 * and MD5 logs. stopTracing ends the trace that startTracing opened, so the two calls are meant to
 * be paired in that order.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import okio.ByteString;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.security.MessageDigest;

public class RemoteConfigUtil {

    private static final String startupCostTag = "PinRC.StartupCost";

    public static void startTracing() {
        Debug.startMethodTracing("RemoteConfig_trace_file");
    }

    public static void stopTracing() {
        Debug.stopMethodTracing();
    }

    /**
     * Starts each message with the current thread name. When who is a positive elapsedRealtime
     * timestamp, the time since then is added, so a who taken 120 ms earlier gives "main : load
     * cost: 120ms"; zero or a negative who leaves the cost out.
     */
    public static void logStartupCost(String msg, long who) {
        StringBuilder info = new StringBuilder();
        info.append(Thread.currentThread().getName())
                .append(" : ").append(msg);
        if (who > 0L) {
            long cost = SystemClock.elapsedRealtime() - who;
            info.append(" cost: ").append(cost).append("ms");
        }
        Logger2.info(startupCostTag, info.toString());
    }

    /**
     * The MD5 hex is compared case-insensitively, so an upper-case expected digest still matches.
     * A null md5 compares unequal, and any exception during hashing returns false.
     */
    public static boolean verifyMd5(byte[] content, String md5) {
        try {
            String contentMd5 = ByteString.of(MessageDigest.getInstance("md5")
                    .digest(content)).hex();
            return contentMd5.equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    // Parses a string of decimal digits; returns -1 when empty or on any non-digit.
    public static long parseDecimalLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return -1;
        }
        // Each digit shifts the running value, so "402" goes 4, 40, 402. A leading sign counts as
        // a non-digit and returns -1.
        long value = 0;
        for (int i = 0; i < SafeCollections.length(s); ++i) {
            int ch = s.charAt(i) - '0';
            if (ch < 0 || ch > 9) {
                return -1;
            }
            value = value * 10 + ch;
        }
        return value;
    }

    /**
     * Computes the lowercase hex MD5 of a string.
     *
     * @param sbSource input
     * @return hex digest, or "" when the input is empty or hashing fails
     */
    public static String md5Hex(String sbSource) {
        if (TextUtils.isEmpty(sbSource)) {
            return "";
        }
        StringBuilder sbDes = new StringBuilder();
        try {
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that charset.
            byte[] source = sbSource.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] tmp = messageDigest.digest(source);
            for (byte aTmp : tmp) {
                // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff". A
                // one-character result is zero-padded, which keeps every byte at two hex
                // characters.
                String s = Integer.toHexString((int) aTmp & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                sbDes.append(s);
            }
        } catch (Exception e) {
            Logger2.e(startupCostTag, "md5 exception", e);
            return "";
        }
        return sbDes.toString();
    }

}
