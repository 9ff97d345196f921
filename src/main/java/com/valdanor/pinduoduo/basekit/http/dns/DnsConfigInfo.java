package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * HttpDNS settings from config (DNSConfig). Ttl floors are in seconds, maxPersistentTime in
 * milliseconds.
 */
public class DnsConfigInfo {
    /** Query urls, tried in order; a url that fails with an IO error may be banned. */
    public List<String> httpdnsRequestUrls = new ArrayList<>();
    public String encryKey;
    public int dns_ttl_max = 300;
    public int dns_bg_ttl_min = 300;
    public int dns_bg_ttl_min_mobile = 300;
    public long maxPersistentTime = 24 * 60 * 60 * 1000L;
    public List<String> persistentHostList = new ArrayList<>();
    public List<String> preloadHostList = new ArrayList<>();
    /** Hosts resolved through HttpDNS; empty means every host name. */
    public List<String> hostList = new ArrayList<>();

    private final List<String> bannedUrls = new ArrayList<>();

    public synchronized List<String> getHttpdnsRequestUrls() {
        List<String> urls = new ArrayList<>();
        if (httpdnsRequestUrls != null) {
            for (String url : httpdnsRequestUrls) {
                if (!TextUtils.isEmpty(url) && !bannedUrls.contains(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public synchronized void banRequestUrl(String url) {
        if (!TextUtils.isEmpty(url) && !bannedUrls.contains(url)) {
            bannedUrls.add(url);
        }
    }

    /** A host name (not an address literal) that the config lets HttpDNS resolve. */
    public boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host) || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) {
            return false;
        }
        return hostList == null || hostList.isEmpty() || hostList.contains(host);
    }
}
