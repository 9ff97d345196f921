/*
 * Checks IP addresses returned by HTTP DNS against a list read as a JSON string array from config
 * key "Network.aliyun_ips", with a built-in three-address default. The list is parsed once into a
 * static field by the synchronized getAliyunIpList and shared by both public methods.
 * reportInvalidIp tracks event 30021 with error code 10 on a match, while containsAliyunIp only
 * answers whether any given address matches.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpDnsIpFilter {

    /**
     * Filled lazily by getAliyunIpList; it stays null after a failed parse, so the next lookup
     * reads the config and parses again.
     */
    private static ArrayList<String> aliyunIpList;


    /**
     * Returns without reporting when host, jsonResult or ip is empty; headerString is not checked
     * and goes into the payload as given.
     */
    public static void reportInvalidIp(String host, String jsonResult, String headerString, String ip) {
        if (TextUtils.isEmpty(host)) {
            Logger2.error("HttpDNSMonitor", "onRecvHttpDnsResult but host is empty");
            return;
        }

        if (TextUtils.isEmpty(jsonResult)) {
            Logger2.error("HttpDNSMonitor", "onRecvHttpDnsResult but jsonResult is empty");
            return;
        }

        if (TextUtils.isEmpty(ip)) {
            Logger2.error("HttpDNSMonitor", "onRecvHttpDnsResult but ip is empty");
            return;
        }

        final List<String> ips = getAliyunIpList();
        // A null list from a failed parse, or an empty configured array, turns the check off.
        if (ips != null && !ips.isEmpty()) {
            if (isInIpList(ip, ips)) {
                Logger2.warn("HttpDNSMonitor", "host:%s, contain invalid ip:%s, invalidIpsForHost:%s", host, ip, ips.toString());
                Map<String, String> customParams = new HashMap<>();
                customParams.put("host", host);
                customParams.put("httpdnsResultIp", ip);
                customParams.put("configInvalidIp", ips.toString());
                customParams.put("rawJsonResult", jsonResult);
                customParams.put("rawHeaderString", headerString);

                EventTracker.create().eventId(30021)
                        .context(NewBaseApplication.getContext())
                        .host(host)
                        .errorCode(10)
                        .payload(customParams)
                        .track();
            }
        }
    }


    /**
     * Returns true at the first element of ips that matches the configured list; an empty ips, or
     * a list that failed to load, gives false.
     */
    public static boolean containsAliyunIp(List<String> ips) {
        for (String ip : ips) {
            List<String> aliyunIps = getAliyunIpList();
            if (aliyunIps != null && HttpDnsIpFilter.isInIpList(ip, aliyunIps)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent first callers do not both parse; once a non-null list is stored,
     * later config changes are not read.
     */
    private static synchronized List<String> getAliyunIpList() {
        if (aliyunIpList == null) {
            String configKey = "Network.aliyun_ips";
            String configDefault = "[\n" +
                    "    \"218.11.1.159\",\n" +
                    "    \"180.97.162.22\",\n" +
                    "    \"120.55.238.169\"\n" +
                    "]";
            String aliyunIpString = ConfigServiceProxy.getInstance().getConfiguration(configKey, configDefault);


            try {
                aliyunIpList = new Gson().fromJson(aliyunIpString, new TypeToken<ArrayList<String>>() {
                }.getType());
            } catch (Exception e) {
                Logger2.info("HttpDNSMonitor", "exception happened when parsing aliyunIpList:" + e.getMessage());
                // Parse errors are tracked under the same event id as matches, told apart by error
                // code 11.
                EventTracker.create().context(NewBaseApplication.getContext())
                        .eventId(30021)
                        .errorCode(11)
                        .errorMsg(Log.getStackTraceString(e))
                        .track();
            }

            Logger2.info("HttpDNSMonitor", "aliyunIpList:%s", aliyunIpList == null ? "null" : aliyunIpList.toString());
        }
        return aliyunIpList;
    }

    private static boolean isInIpList(String ip, List<String> blackIps) {
        // ip is one address or the text of a list of them, "[a, b]"; each address matches whole.
        List<String> ips = Arrays.asList(ip.split("[\\[\\],\\s]+"));
        for (String blackIp : blackIps) {
            if (ips.contains(blackIp)) {
                return true;
            }
        }
        return false;
    }


}
