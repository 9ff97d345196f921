package com.valdanor.pinduoduo.net_base.hera.util;

import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Checks on IP address literals. No check ever does a DNS lookup.
 */
public class IpAddressUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+(%[\\w.]+)?$");

    public static boolean isIpv4(String ip) {
        return !TextUtils.isEmpty(ip) && IPV4.matcher(ip).matches();
    }

    public static boolean isIpv4Address(String ip) {
        return isIpv4(ip);
    }

    public static boolean isIpv6(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String literal = ip.startsWith("[") && ip.endsWith("]") ? ip.substring(1, ip.length() - 1) : ip;
        if (!literal.contains(":") || !IPV6_CHARS.matcher(literal).matches()) {
            return false;
        }
        try {
            // A literal containing ':' is parsed, never resolved.
            return InetAddress.getByName(literal) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIPv6(String ip) {
        return isIpv6(ip);
    }

    public static boolean isIpv6Address(String ip) {
        return isIpv6(ip);
    }

    public static boolean isValidIp(String ip) {
        return isIpv4(ip) || isIpv6(ip);
    }

    public static boolean isIpAddress(String host) {
        return isValidIp(host);
    }

    /**
     * True for what must not be counted as a server address: no valid IP, loopback or unspecified.
     */
    public static boolean shouldIgnore(String ip) {
        if (!isValidIp(ip)) {
            return true;
        }
        try {
            String literal = ip.startsWith("[") ? ip.substring(1, ip.length() - 1) : ip;
            InetAddress address = InetAddress.getByName(literal);
            return address.isLoopbackAddress() || address.isAnyLocalAddress();
        } catch (Exception e) {
            return true;
        }
    }
}
