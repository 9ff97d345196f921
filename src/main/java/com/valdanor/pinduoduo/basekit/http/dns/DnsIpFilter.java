package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drops addresses that cannot be connected to: text that is not an IP literal, and the
 * unspecified address (0.0.0.0, ::) that some resolvers answer for blocked names. Loopback
 * addresses are kept, so a host mapped to this machine stays reachable.
 */
public class DnsIpFilter {

    private static final String TAG = "DnsIpFilter";

    public static List<String> filter(HttpDnsResolver.IpSource source, String host, List<String> ips) {
        if (ips == null) {
            return null;
        }
        List<String> result = new ArrayList<>(ips.size());
        for (String ip : ips) {
            if (isUsable(ip)) {
                result.add(ip);
            } else {
                Logger2.warn(TAG, "host:%s source:%s drop ip:%s", host, source, ip);
            }
        }
        return result;
    }

    private static boolean isUsable(String ip) {
        if (TextUtils.isEmpty(ip) || !isIpLiteral(ip)) {
            return false;
        }
        try {
            return !InetAddress.getByName(ip).isAnyLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** Only literals are resolved above, so no lookup is ever made here. */
    private static boolean isIpLiteral(String ip) {
        if (ip.indexOf(':') >= 0) {
            return true;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
