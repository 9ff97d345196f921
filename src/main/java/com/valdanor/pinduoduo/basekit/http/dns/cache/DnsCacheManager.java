/*
 * Caches HTTP DNS results per host in memory, with a second map of expired address families and a
 * multi-process MMKV store for hosts that DnsCache reports as persistent. getCachedPack serves
 * live entries: within ttlRefreshLimitMs of TTL expiry it starts a background prefetch when the
 * A/B flag is on, and beyond TTL plus 20 s it moves expired families into expiredCache and may
 * fetch again. getFallbackPack offers the live entry, then the expired one, then the persisted
 * JSON. putDnsPack merges new results into the live entry and writes it through to MMKV, and
 * isIpExpired decides freshness per IP entry.
 */
package com.valdanor.pinduoduo.basekit.http.dns.cache;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsNetworkState;
import com.valdanor.pinduoduo.basekit.http.dns.model.DnsIpEntry;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.basekit.http.gmonitor.JsonHelper;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.MmkvBuilder;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.ProcessMode;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

public class DnsCacheManager {
    /**
     * Only the initial capacity of dnsCache; nothing in this class limits how many hosts it holds.
     */
    private final int cacheCapacity = 64;
    /**
     * Part of the MMKV store name, giving "HttpDnsCache1"; a different value opens a separate
     * store, and entries written under the old name are not read.
     */
    private int cacheVersion = 1;
    /**
     * Static, so the values set by the most recently constructed instance or config callback apply
     * to every instance.
     */
    private static boolean enableTtlRefresh = false;
    private static long ttlRefreshLimitMs = 5000;
    /**
     * Live results per host. evictExpiredIps nulls families on these stored objects in place,
     * which is why callers receive copy() results rather than the shared instances.
     */
    private ConcurrentHashMap<String, HttpDnsPack> dnsCache = new ConcurrentHashMap<>(cacheCapacity);
    /**
     * Holds families moved out of dnsCache once expired; filled only through putExpiredPack and
     * read by getFallbackPack.
     */
    private ConcurrentHashMap<String, HttpDnsPack> expiredCache = new ConcurrentHashMap<>();
    private MmkvSharedPreferences persistentCache;

    /**
     * The refresh limit is read here and updated later by the config listener, while the A/B flag
     * is read only at construction.
     */
    public DnsCacheManager() {
        String ttl = ConfigServiceProxy.getInstance().getConfiguration("Network.config_key_for_ttl_refresh_limit", "5000");
        updateTtlRefreshLimit(ttl);
        Logger2.info("Nova.DnsCacheManager", "init updateConfigKey:%s", ttl);
        ConfigServiceProxy.getInstance().registerListener("Network.config_key_for_ttl_refresh_limit", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String configKey, String oldValue, String newValue) {
                if ("Network.config_key_for_ttl_refresh_limit".equals(configKey)) {
                    Logger2.info("Nova.DnsCacheManager", "update updateConfigKey:%s", newValue);
                    updateTtlRefreshLimit(newValue);
                }
            }
        });

        final AbChangeListener abChangeListener = new AbChangeListener() {
        };

        enableTtlRefresh = AbTestManager.getAbTest().isFlowControl("ab_key_for_enable_ttl_refresh_for_dns_5050", false);
        Logger2.info("Nova.DnsCacheManager", "init enableTtlRefreshDNS:%s", enableTtlRefresh);
        AbTestManager.getAbTest().addAbChangeListener(abChangeListener);


    }

    /**
     * Synchronized lazy creation, so each instance opens its multi-process store once, on first
     * use.
     */
    private synchronized MmkvSharedPreferences getPersistentCache() {
        if (persistentCache == null) {
            persistentCache = new MmkvBuilder(ConfigType.Network, "HttpDnsCache" + cacheVersion)
                    .enableNamespace()
                    .setProcessMode(ProcessMode.multiProcess)
                    .build();
        }

        return persistentCache;
    }


    /**
     * An empty string keeps the current limit; a parse exception resets it to 5000 ms.
     */
    private void updateTtlRefreshLimit(String limitStr) {
        if (!TextUtils.isEmpty(limitStr)) {
            try {
                ttlRefreshLimitMs = NumberParser.parseLong(limitStr, 5000L);
            } catch (Exception e) {
                ttlRefreshLimitMs = 5000L;
                Logger2.error("Nova.DnsCacheManager", "e:" + e.getMessage());
            }
        }
    }

    /**
     * When prftech is set, a miss, or a pack expired past the 20 s grace period, calls
     * fetchAndCache with timeout and re-reads the map; without it those cases return null. Results
     * pair copy() of the live pack with match(ipType).
     */
    public Pair<HttpDnsPack, Boolean> getCachedPack(String host, int ipType, boolean prftech, long timeout, boolean isNeedUpdateMMKV) {
        HttpDnsPack dnsPack = dnsCache.get(host);
        if (dnsPack == null || dnsPack.isEmpty(ipType)) {
            if (prftech) {
                DnsCache.getInstance().fetchAndCache(host, ipType, timeout);
                // A pack found after the fetch is returned without an isEmpty check.
                dnsPack = dnsCache.get(host);
                if (dnsPack != null) {
                    return new Pair<>(dnsPack.copy(), dnsPack.match(ipType));
                }
            }
            Logger2.info("Nova.DnsCacheManager", "cache miss " + host + " type:" + ipType);
            return null;
        }

        //临近ttl过期（在刷新间隔内）：触发刷新，并返回当前缓存
        if (enableTtlRefresh
                && isPackExpired(dnsPack, -1 * ttlRefreshLimitMs, ipType)
                && !isPackExpired(dnsPack, 0, ipType)) {
            // Example: with an effective TTL of 60 s and a 5000 ms limit, this branch runs for
            // ages from just over 55000 ms up to 60000 ms; outside that window, or with the flag
            // off, control falls through.
            DnsCache.getInstance().prefetchHost(host, ipType);
            Logger2.info("Nova.DnsCacheManager", "touch refresh ");
            return new Pair<>(dnsPack.copy(), dnsPack.match(ipType));
        }

        //超过过期保护时间：需要时从网络重新获取
        if (evictExpiredIps(dnsPack, 20000L, ipType)) {
            // Reached once age exceeds TTL plus 20000 ms, e.g. past 80000 ms for a 60 s TTL; the
            // expired family has already moved to expiredCache, so without prftech the caller gets
            // null.
            Logger2.info("Nova.DnsCacheManager", "cache expire host:%s, now:%d", host, System.currentTimeMillis());
            if (!prftech) {
                return null;
            }
            DnsCache.getInstance().fetchAndCache(host, ipType, timeout);
            // As on the miss path, the re-read pack may still lack the requested family.
            dnsPack = dnsCache.get(host);
            if (dnsPack == null) {
                return null;
            }
        }
        return new Pair<>(dnsPack.copy(), dnsPack.match(ipType));
    }

    /**
     * The second element is true when the pack comes from expiredCache, or, for a persisted pack,
     * when evictExpiredIps finds the requested family expired. An entry in dnsCache that is empty
     * for ipType gives null without consulting expiredCache or the persistent store.
     */
    public Pair<HttpDnsPack, Boolean> getFallbackPack(String host, int ipType, boolean prftech) {
        boolean isExpired = false;
        HttpDnsPack dnsPack = dnsCache.get(host);

        if (dnsPack == null) {
            // Anything served from expiredCache is flagged as expired.
            dnsPack = expiredCache.get(host);
            isExpired = true;
        }


        if (dnsPack != null) {
            if (!dnsPack.isEmpty(ipType)) {
                return new Pair<>(dnsPack.copy(), isExpired);
            }
        } else if (DnsCache.getInstance().isPersistentHost(host)) {
            try {
                String hostPack = getPersistentCache().getString(host, "");

                if (!TextUtils.isEmpty(hostPack)) {
                    dnsPack = JsonHelper.getGson().fromJson(hostPack, HttpDnsPack.class);

                    // Persisted packs are used only while younger than maxPersistentTime, measured
                    // from the pack's own time field.
                    if (!dnsPack.isEmpty(ipType)
                            && (System.currentTimeMillis() - dnsPack.time) < DnsCache.getInstance().getConfigInfo().maxPersistentTime) {
                        // evictExpiredIps here uses no grace period and also copies any expired
                        // family into expiredCache; its dnsCache.remove finds no entry, as
                        // dnsCache held none for this host at the lookup above.
                        return new Pair<>(dnsPack.copy(), evictExpiredIps(dnsPack, 0, ipType));
                    }
                    else if ((System.currentTimeMillis() - dnsPack.time) >= DnsCache.getInstance().getConfigInfo().maxPersistentTime) {
                        // Entries older than maxPersistentTime are deleted.
                        getPersistentCache().remove(host).apply();
                    }
                }
            } catch (Exception e) {
                // JSON or store errors fall through to the null return, so such an entry is not
                // served.
                Logger2.info("Nova.DnsCacheManager", "try get ip from mmkv error:" + e.getMessage());
            }
        }

        return null;
    }


    /**
     * Merges into the existing live object for the host rather than replacing it, so a family that
     * is null in dnsPack keeps its cached value.
     */
    public void putDnsPack(HttpDnsPack dnsPack, int ipType) {
        HttpDnsPack copy;
        String host = dnsPack.domain;
        copy = dnsCache.get(host);

        if (copy == null) {
            // A new entry gets no explicit time here; only the update branch stamps the current
            // time.
            copy = new HttpDnsPack();
            copy.domain = dnsPack.domain;
            copy.IPv4 = dnsPack.IPv4;
            copy.IPv6 = dnsPack.IPv6;
            copy.clientIp = dnsPack.clientIp;
            dnsCache.put(host, copy);
        }
        else {
            // clientIp is always overwritten, even with null.
            copy.clientIp = dnsPack.clientIp;
            if (dnsPack.IPv4 != null) {
                copy.IPv4 = dnsPack.IPv4;
            }

            if (dnsPack.IPv6 != null) {
                copy.IPv6 = dnsPack.IPv6;
            }
            // This pack time drives the maxPersistentTime age check in getFallbackPack once
            // persisted; IP freshness comes from each DnsIpEntry's own time.
            copy.time = System.currentTimeMillis();
        }

        Logger2.info("Nova.DnsCacheManager", "insertDnsCache:%s", dnsPack.toString());

        // The merged copy, not the input, is persisted, so the stored JSON matches the live entry.
        if (DnsCache.getInstance().isPersistentHost(host)) {
            try {
                String hostPack = JsonHelper.getGson().toJson(copy);
                getPersistentCache().putString(host, hostPack).apply();
                Logger2.info("Nova.DnsCacheManager", "insert mmkv key:" + host + " value:" + hostPack);
            } catch (Exception e) {
                Logger2.warn("Nova.DnsCacheManager", "insert host:" + host + " to mmkv error:" + e.getMessage());
            }
        }
    }

    /**
     * Keeps the first stored pack object per host and overwrites only its non-null families; its
     * time is not updated.
     */
    private void putExpiredPack(String host, HttpDnsPack expiredPack) {
        HttpDnsPack copy = expiredCache.get(host);
        if (copy != null) {
            if (expiredPack.IPv4 != null) {
                copy.IPv4 = expiredPack.IPv4;
            }

            if (expiredPack.IPv6 != null) {
                copy.IPv6 = expiredPack.IPv6;
            }
        }
        else {
            expiredCache.put(host, expiredPack);
        }

        Logger2.info("Nova.DnsCacheManager", "insertToExpiredData:%s", expiredPack.toString());
    }


    /**
     * 判断解析结果是否过期，并将过期的IP移入过期缓存
     */
    private boolean evictExpiredIps(HttpDnsPack dnsPack, long expire, int ipType) {
        // Mutates dnsPack in place: expired families are nulled on it and moved to a new pack
        // carrying the same domain and time.
        String host = dnsPack.domain;
        HttpDnsPack expiredPack = new HttpDnsPack();
        expiredPack.domain = dnsPack.domain;
        expiredPack.time = dnsPack.time;

        // 0: 只检查IPv4, 1: 只检查IPv6, 其他: 两者都检查
        switch (ipType) {
            case 0:
                if (isIpExpired(dnsPack.IPv4, expire)) {
                    expiredPack.IPv4 = dnsPack.IPv4;
                    dnsPack.IPv4 = null;

                    // Once the pack reports isEmpty(2), the host is dropped from dnsCache so later
                    // lookups miss.
                    if (dnsPack.isEmpty(2)) {
                        dnsCache.remove(host);
                    }
                    putExpiredPack(host, expiredPack);
                    return true;
                }
                else {
                    return false;
                }
            case 1:
                if (isIpExpired(dnsPack.IPv6, expire)) {
                    expiredPack.IPv6 = dnsPack.IPv6;
                    dnsPack.IPv6 = null;

                    if (dnsPack.isEmpty(2)) {
                        dnsCache.remove(host);
                    }
                    putExpiredPack(host, expiredPack);
                    return true;
                }
                else {
                    return false;
                }
            default:
                // Each expired family is moved, yet true comes back only when both are expired,
                // and a null family counts as expired. Example: expired IPv4 with fresh IPv6 moves
                // IPv4 and returns false.
                boolean isIPv4Expired = isIpExpired(dnsPack.IPv4, expire);
                boolean isIPv6Expired = isIpExpired(dnsPack.IPv6, expire);
                if (isIPv4Expired && dnsPack.IPv4 != null) {
                    expiredPack.IPv4 = dnsPack.IPv4;
                    dnsPack.IPv4 = null;
                }

                if (isIPv6Expired && dnsPack.IPv6 != null) {
                    expiredPack.IPv6 = dnsPack.IPv6;
                    dnsPack.IPv6 = null;
                }

                if (isIPv4Expired || isIPv6Expired) {
                    if (dnsPack.isEmpty(2)) {
                        dnsCache.remove(host);
                    }
                    putExpiredPack(host, expiredPack);
                }

                return isIPv4Expired && isIPv6Expired;
        }
    }


    /**
     * Only checks and changes nothing; for the combined case the pack counts as expired only when
     * both families are.
     */
    private boolean isPackExpired(HttpDnsPack dnsPack, long expire, int ipType) {
        switch (ipType) {
            case 0:
                return isIpExpired(dnsPack.IPv4, expire);
            case 1:
                return isIpExpired(dnsPack.IPv6, expire);
            default:
                return isIpExpired(dnsPack.IPv4, expire) && isIpExpired(dnsPack.IPv6, expire);
        }
    }

    /**
     * A missing entry counts as expired.
     */
    private boolean isIpExpired(DnsIpEntry ipEntry, long expire) {
        if (ipEntry == null) {
            return true;
        }

        long expiredTime = ipEntry.time;

        // The entry TTL is raised to a configured floor: dns_ttl_max in the foreground,
        // dns_bg_ttl_min_mobile in the background on mobile networks, dns_bg_ttl_min otherwise.
        long ttl = DnsNetworkState.getInstance().isForeground()
                ? Math.max(DnsCache.getInstance().getConfigInfo().dns_ttl_max, ipEntry.ttl)
                : DnsNetworkState.getInstance().isMobileNetwork()
                ? Math.max(DnsCache.getInstance().getConfigInfo().dns_bg_ttl_min_mobile, ipEntry.ttl)
                : Math.max(DnsCache.getInstance().getConfigInfo().dns_bg_ttl_min, ipEntry.ttl);

        // Seconds to milliseconds. Example: ttl 60 with expire -5000 marks an entry expired once
        // more than 55000 ms have passed since its time; expire 20000 moves that point to 80000
        // ms.
        ttl *= 1000;

        return System.currentTimeMillis() - expiredTime > ttl + expire;
    }

}
