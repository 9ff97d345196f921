package com.valdanor.pinduoduo.net_base.hera.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-call settings that QuickCall attaches to the okhttp Request as a typed tag. The policy bits
 * tell the long-link interceptor where a call may go: 2 = long link, 1 = short link.
 */
public class Options {

    private boolean forSdk;
    private int policy = 3;
    private boolean needApiMonitor;
    private int retryCnt;
    private boolean gzip;
    private boolean standaloneCookie;
    private int linkType;
    private Pair<String, String> customShardInfo;
    private final HashMap<String, String> extensions = new HashMap<>();
    private HashMap<String, List<String>> preResolveIps;

    public Options copy() {
        Options options = new Options();
        options.forSdk = forSdk;
        options.policy = policy;
        options.needApiMonitor = needApiMonitor;
        options.retryCnt = retryCnt;
        options.gzip = gzip;
        options.standaloneCookie = standaloneCookie;
        options.linkType = linkType;
        options.customShardInfo = customShardInfo;
        synchronized (extensions) {
            options.extensions.putAll(extensions);
        }
        if (preResolveIps != null) {
            options.preResolveIps = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : preResolveIps.entrySet()) {
                options.preResolveIps.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            }
        }
        return options;
    }

    public boolean isForSdk() {
        return forSdk;
    }

    public void setForSdk(boolean forSdk) {
        this.forSdk = forSdk;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    /**
     * The policy bits as read by the long-link interceptor.
     */
    public int getNetFlags() {
        return policy;
    }

    public int getOriginPolicy() {
        return policy;
    }

    public void setOriginPolicy(int originPolicy) {
        this.policy = originPolicy;
    }

    public boolean isNeedApiMonitor() {
        return needApiMonitor;
    }

    public void setNeedApiMonitor(boolean needApiMonitor) {
        this.needApiMonitor = needApiMonitor;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public int getRetryCount() {
        return retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    public boolean isGzip() {
        return gzip;
    }

    public boolean isGzipEnabled() {
        return gzip;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public void setStandaloneCookie(boolean standaloneCookie) {
        this.standaloneCookie = standaloneCookie;
    }

    /**
     * Set to 1 once a call has gone over the short link.
     */
    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public Pair<String, String> getCustomShardInfo() {
        return customShardInfo;
    }

    public Pair<String, String> getShardInfo() {
        return customShardInfo;
    }

    public void setCustomShardInfo(Pair<String, String> customShardInfo) {
        this.customShardInfo = customShardInfo;
    }

    public void addExtension(String key, String value) {
        synchronized (extensions) {
            extensions.put(key, value);
        }
    }

    public void addAllExtensions(Map<String, String> subExtensionMap) {
        if (subExtensionMap == null) {
            return;
        }
        synchronized (extensions) {
            extensions.putAll(subExtensionMap);
        }
    }

    public String getExtension(String key) {
        synchronized (extensions) {
            return extensions.get(key);
        }
    }

    public String get(String key) {
        return getExtension(key);
    }

    public String getOption(String key) {
        return getExtension(key);
    }

    public String getExtra(String key) {
        return getExtension(key);
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(getExtension("isEnabled"));
    }

    public boolean isParseBody() {
        return Boolean.parseBoolean(getExtension("isParseBody"));
    }

    public boolean isSkipAntiToken() {
        return Boolean.parseBoolean(getExtension("isSkipAntiToken"));
    }

    /**
     * Host to IPs that the DNS step uses before any other source.
     */
    public void setPreResolveIps(HashMap<String, List<String>> preResolveIps) {
        this.preResolveIps = preResolveIps;
    }

    public void setOptionsMap(HashMap<String, List<String>> optionsMap) {
        setPreResolveIps(optionsMap);
    }

    public List<String> getIps(String host) {
        HashMap<String, List<String>> ips = preResolveIps;
        return ips == null || host == null ? null : ips.get(host);
    }

    public List<String> getOriginResolveIps(String host) {
        return getIps(host);
    }
}
