/*
 * Loads two CDN strategies from the remote configuration service: the routing and recovery
 * strategy, and the error-code strategy. Each comes with an embedded JSON default and is parsed
 * into model objects. The private constructor loads both strategies once and then registers change
 * callbacks. A route-strategy change re-parses the strategy, rebuilds the IP set, notifies
 * registered CdnConfigListener instances and then clears the domain-to-firm and detect-URL caches.
 * Those two caches are static maps that getDomainFirmMap and getCdnDetectUrl fill lazily from the
 * current totalStrategy, so they stay valid only until the next route-strategy reload.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Process-wide holder of the parsed CDN strategies, reached through getInstance; callers read the
 * strategies and derived maps but cannot set them.
 */
public class CdnConfigManager {

    private static CdnConfigManager instance;

    /**
     * Replaced as a whole object on every route reload; readers copy it into a local first so one
     * call works against a single snapshot even if a reload swaps the field meanwhile.
     */
    private CdnTotalStrategy totalStrategy;
    private ExceptionCodeStrategy exceptionCodeStrategy;
    /**
     * IPs collected from every ip_strategy entry; loadIpAddresses only adds, so after several
     * reloads the set holds the union of all lists loaded in this process.
     */
    private final static HashSet<String> ipDowngradeAddresses = new HashSet<>();
    /**
     * Keyed by the domain passed to getCdnDetectUrl; only successful matches are stored, and the
     * whole map is emptied after a route-strategy change.
     */
    private final static Map<String, CdnDetectUrl> detectUrlCache = new ConcurrentHashMap<>();
    /**
     * Maps each domain in a firm's domain list to that firm's own domain; filled on first use by
     * getDomainFirmMap and emptied after a route-strategy change.
     */
    private final static Map<String, String> domainFirmCache = new ConcurrentHashMap<>();

    /**
     * Notified only after route-strategy reloads, never after error-code reloads.
     */
    private final List<CdnConfigListener> listeners = new Vector<>();

    public interface CdnConfigListener {
        String getListenerName();

        void onConfigUpdated();
    }

    /**
     * Delegates to the nested holder, whose static initializer builds the single instance the
     * first time the holder class is loaded.
     */
    public static CdnConfigManager getInstance() {
        if (instance == null) {
            instance = CdnConfigManager.SingletonHolder.getInstance();
        }
        return instance;
    }

    public static class SingletonHolder {
        private static final CdnConfigManager instance = new CdnConfigManager();

        public static CdnConfigManager getInstance() {
            return instance;
        }
    }

    /**
     * Construction triggers both initial loads, so the strategy fields are already set from remote
     * or default JSON before getInstance returns.
     */
    private CdnConfigManager() {
        registerConfigListeners();
    }

    /**
     * Static bridges let the anonymous config callbacks reach the private instance methods through
     * CdnConfigManager.this.
     */
    private static void notifyListeners(CdnConfigManager cdnConfigManager) {
        cdnConfigManager.clearAndNotifyListeners();
    }

    private static void reloadRouteStrategy(CdnConfigManager cdnConfigManager, String opportunity) {
        cdnConfigManager.loadRouteStrategy(opportunity);
    }

    private static void reloadErrorCodeStrategy(CdnConfigManager cdnConfigManager, String opportunity) {
        cdnConfigManager.loadErrorCodeStrategy(opportunity);
    }

    /**
     * Fetches the route JSON (remote value or the default below), parses it into totalStrategy,
     * then derives the firm and backup forms and the IP set from the new object; the derived steps
     * must run after parsing because they read the freshly assigned field.
     */
    private void loadRouteStrategy(String opportunity) {
        String configKey = CdnConfigHolder.getRecoveryStrategyKey();
        // Default sections: route_strategy rewrites input hosts to output hosts, and
        // free_flow_strategy maps hosts to alternate hosts. preheat_strategy and
        // backup_domain_strategy give weighted alternate hosts per domain; for img the weights are
        // 30+30+20+20=100. ip_strategy and domain_detect_info use match_type 0 for an exact host
        // and 1 for a regex. The rest are retry and threshold numbers.
        String defaultValue = "{\"route_strategy\":[{\"input\":\"t00img.shopmall.example\",\"output\":\"img.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t00img_contain_5420\"},{\"input\":\"t16img.shopmall.example\",\"output\":\"commimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t16img_contain_5420\"},{\"input\":\"imsproduction.objectstore.example\",\"output\":\"imsproductionimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_imsproduction_contain_5420\"},{\"input\":\"omsproduction.objectstore.example\",\"output\":\"omsproductionimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_omsproduction_contain_5420\"}],\"free_flow_strategy\":[{\"input\":\"img.imgcdn.example\",\"output\":\"img-cnc.imgcdn.example\"},{\"input\":\"avatar2.imgcdn.example\",\"output\":\"avatar2-cnc.imgcdn.example\"},{\"input\":\"avatar.imgcdn.example\",\"output\":\"avatar-cnc.imgcdn.example\"},{\"input\":\"commimg.imgcdn.example\",\"output\":\"commimg-cnc.imgcdn.example\"},{\"input\":\"funimg.imgcdn.example\",\"output\":\"funimg-cnc.imgcdn.example\"},{\"input\":\"review.imgcdn.example\",\"output\":\"review-cnc.imgcdn.example\"},{\"input\":\"promotion.imgcdn.example\",\"output\":\"promotion-cnc.imgcdn.example\"},{\"input\":\"static.imgcdn.example\",\"output\":\"static-cnc.imgcdn.example\"},{\"input\":\"ccdn.imgcdn.example\",\"output\":\"ccdn-cnc.imgcdn.example\"},{\"input\":\"cfg.imgcdn.example\",\"output\":\"cfg-cnc.imgcdn.example\"},{\"input\":\"commfile.imgcdn.example\",\"output\":\"commfile-cnc.imgcdn.example\"},{\"input\":\"dl.imgcdn.example\",\"output\":\"dl-cnc.imgcdn.example\"}],\"preheat_strategy\":[{\"domain\":\"review.imgcdn.example\",\"preheat_domains\":{\"review-1.imgcdn.example\":50,\"review-2.imgcdn.example\":50}},{\"domain\":\"avatar2.imgcdn.example\",\"preheat_domains\":{\"avatar2-1.imgcdn.example\":45,\"avatar2-2.imgcdn.example\":45,\"avatar2-3.imgcdn.example\":10}},{\"domain\":\"img.imgcdn.example\",\"preheat_domains\":{\"img-1.imgcdn.example\":30,\"img-2.imgcdn.example\":30,\"img-3.imgcdn.example\":20,\"img-4.imgcdn.example\":20}},{\"domain\":\"funimg.imgcdn.example\",\"preheat_domains\":{\"funimg-1.imgcdn.example\":50,\"funimg-2.imgcdn.example\":50}},{\"domain\":\"commimg.imgcdn.example\",\"preheat_domains\":{\"commimg-1.imgcdn.example\":50,\"commimg-2.imgcdn.example\":50}},{\"domain\":\"promotion.imgcdn.example\",\"preheat_domains\":{\"promotion-1.imgcdn.example\":50,\"promotion-2.imgcdn.example\":30,\"promotion-3.imgcdn.example\":20}},{\"domain\":\"images.shopmain.example\",\"preheat_domains\":{\"images-1.shopmain.example\":60,\"images-2.shopmain.example\":40}},{\"domain\":\"dl.imgcdn.example\",\"preheat_domains\":{\"dl-1.imgcdn.example\":50,\"dl-2.imgcdn.example\":50}},{\"domain\":\"cfg.imgcdn.example\",\"preheat_domains\":{\"cfg-1.imgcdn.example\":50,\"cfg-2.imgcdn.example\":50}},{\"domain\":\"ccdn.imgcdn.example\",\"preheat_domains\":{\"ccdn-1.imgcdn.example\":50,\"ccdn-2.imgcdn.example\":50}},{\"domain\":\"static.imgcdn.example\",\"preheat_domains\":{\"static-1.imgcdn.example\":55,\"static-2.imgcdn.example\":45}}],\"backup_domain_strategy\":[{\"domain\":\"review.imgcdn.example\",\"backup_domains\":{\"review-1.imgcdn.example\":50,\"review-2.imgcdn.example\":50}},{\"domain\":\"avatar2.imgcdn.example\",\"backup_domains\":{\"avatar2-1.imgcdn.example\":45,\"avatar2-2.imgcdn.example\":45,\"avatar2-3.imgcdn.example\":10}},{\"domain\":\"img.imgcdn.example\",\"backup_domains\":{\"img-1.imgcdn.example\":30,\"img-2.imgcdn.example\":30,\"img-3.imgcdn.example\":20,\"img-4.imgcdn.example\":20}},{\"domain\":\"funimg.imgcdn.example\",\"backup_domains\":{\"funimg-1.imgcdn.example\":50,\"funimg-2.imgcdn.example\":50}},{\"domain\":\"commimg.imgcdn.example\",\"backup_domains\":{\"commimg-1.imgcdn.example\":50,\"commimg-2.imgcdn.example\":50}},{\"domain\":\"promotion.imgcdn.example\",\"backup_domains\":{\"promotion-1.imgcdn.example\":50,\"promotion-2.imgcdn.example\":30,\"promotion-3.imgcdn.example\":20}},{\"domain\":\"images.shopmain.example\",\"backup_domains\":{\"images-1.shopmain.example\":60,\"images-2.shopmain.example\":40}},{\"domain\":\"dl.imgcdn.example\",\"backup_domains\":{\"dl-1.imgcdn.example\":50,\"dl-2.imgcdn.example\":50}},{\"domain\":\"cfg.imgcdn.example\",\"backup_domains\":{\"cfg-1.imgcdn.example\":50,\"cfg-2.imgcdn.example\":50}},{\"domain\":\"ccdn.imgcdn.example\",\"backup_domains\":{\"ccdn-1.imgcdn.example\":50,\"ccdn-2.imgcdn.example\":50}},{\"domain\":\"static.imgcdn.example\",\"backup_domains\":{\"static-1.imgcdn.example\":55,\"static-2.imgcdn.example\":45}},{\"domain\":\"t00img.shopmall.example\",\"backup_domains\":{\"t00img-b.shopmall.example\":100}},{\"domain\":\"avatar.imgcdn.example\",\"backup_domains\":{\"avatar-b.imgcdn.example\":100}}],\"ip_strategy\":[{\"domain\":\"^(?!(dl.*|cfg.*|ccdn.*|video4.*|video-snapshot01.*|live-snapshot01.*|live-record01.*|live-record04.*)\\\\.).*\\\\.imgcdn\\\\.example\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"^t\\\\d+img.shopmall.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"omsproductionimg.shopmall.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"mainimg.shopmall.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"avatar.shopmall.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"imsproductionimg.shopmall.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"^images.*\\\\.shopmain\\\\.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"chat-img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]}],\"domain_detect_info\":[{\"domain\":\"^.*\\\\.imgcdn\\\\.example\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^t\\\\d+img.shopmall.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"avatar-b.imgcdn.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"t00img-b.shopmall.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^images.*\\\\.shopmain\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^.*\\\\.usercontent\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"}],\"retry_info\":{\"retry_threshold\":3,\"specific_retry_info\":[{\"domain_list\":[\"avatar2.imgcdn.example\",\"avatar.imgcdn.example\",\"avatar.shopmall.example\"],\"retry_threshold\":2,\"platform\":1}]},\"domain_ban_threshold\":5,\"domain_detect_threshold\":50}";
        // The configuration service returns the stored value for the key, falling back to the
        // embedded default.
        String remoteConfig = ConfigServiceProxy.getInstance().getConfiguration(configKey, defaultValue);
        Logger2.info("Cdn.ConfigManager", "parseRecoveryStrategy opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteConfig);
        this.totalStrategy = JSONFormatUtils.fromJson(remoteConfig, CdnTotalStrategy.class);
        transformStrategies();
        loadIpAddresses();
    }

    private void loadErrorCodeStrategy(String opportunity) {
        String configKey = CdnConfigHolder.getErrorCodesKey();
        // Default error-code lists, one per handling category (downgrade, use HTTP code, just
        // retry, remove query, ignore, no report, APN/WAP, evict closed connections), plus an
        // APN/WAP failure count; negative numbers sit alongside HTTP status codes.
        String defaultValue = "{\"downgrade_code_list\":[412,444,502,503,504,513,711,-1001,-100101,-100102,-100103,-100105,-1003,-100301,-100302,-100303,-100304,-100501,-100502,-1006,-100606,-1008,-100901,-100902,-100903,-70001,-70002,-70101,-70102,-70103,-70104,-70105,-70106,-70107,-70108,-70109,-70110,-70111,-70112,-70113,-70150,-70151,-75001,-75002,-75003,-75004],\"use_http_code_list\":[-100104,-1002,-100201,-100202,-100203,-100204,-100205,-100206,-100207,-100208,-100209,-100210,-100211,-100212,-100213,-100214,-100215,-100216,-100217,-100218,-100219,-100220,-100221,-100222,-100223,-100224,-100421,-100702,-70201,-70202,-70203,-70204,-70205,-70206],\"just_retry_code_list\":[-100402,-100403,-100404,-100405,-100407,-100408,-100419,-100503,-100513,-100515,-1007,-100701,-100904,-100905,-70004,-70005,-70006,-70007,-70008,-70009,-70105,-70114,-70301,-70302,-70303,-70304,-70401,-70402,-70403,-70501,-70502,-70503,-70504],\"remove_query_code_list\":[400,404],\"ignore_code_list\":[403,451,-100401,-100406,-1005,-70003,-70109],\"no_report_cmt_code_list\":[-100401,-100402,-100406,-1005],\"apn_wap_code_list\":[-100409,-100410,-100411,-100412],\"evict_closed_connections_code_list\":[-100701],\"apn_wap_failed_count\":5}";
        String remoteConfig = ConfigServiceProxy.getInstance().getConfiguration(configKey, defaultValue);
        Logger2.info("Cdn.ConfigManager", "parseErrorCodesConfig opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteConfig);
        this.exceptionCodeStrategy = JSONFormatUtils.fromJson(remoteConfig, ExceptionCodeStrategy.class);
    }

    /**
     * Each strategy is loaded before its listener is registered, so a change delivered immediately
     * after registration replaces an already-initialized field rather than racing the first load.
     */
    private void registerConfigListeners() {
        loadRouteStrategy("init");
        ConfigServiceProxy.getInstance().registerListener(CdnConfigHolder.getRecoveryStrategyKey(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                // The callback re-checks the key so that only notifications for the
                // recovery-strategy key trigger a reload.
                if (SafeCollections.equals(CdnConfigHolder.getRecoveryStrategyKey(), (Object) key)) {
                    reloadRouteStrategy(CdnConfigManager.this, "config changed");
                    // Listeners run after the reload, so a listener that calls getTotalStrategy
                    // sees the new object.
                    notifyListeners(CdnConfigManager.this);
                }
            }
        });


        loadErrorCodeStrategy("init");
        ConfigServiceProxy.getInstance().registerListener(CdnConfigHolder.getErrorCodesKey(), new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String newValue) {
                // An error-code change only re-parses exceptionCodeStrategy; listeners are not
                // told and no cache is cleared.
                if (SafeCollections.equals(CdnConfigHolder.getErrorCodesKey(), (Object) key)) {
                    reloadErrorCodeStrategy(CdnConfigManager.this, "config changed");
                }
            }
        });
    }

    /**
     * Runs the model's two transform steps on the current strategy; a null strategy, for example
     * when parsing yielded nothing, skips them.
     */
    private void transformStrategies() {
        CdnTotalStrategy cdnTotalStrategy = this.totalStrategy;
        if (cdnTotalStrategy == null) {
            return;
        }
        cdnTotalStrategy.transformCdnFirmStrategy();
        cdnTotalStrategy.transformBackupStrategy();
    }

    public CdnTotalStrategy getTotalStrategy() {
        return totalStrategy;
    }

    /**
     * Returns the shared static set itself, so callers see later additions made by reloads.
     */
    public HashSet<String> getIpAddresses() {
        return ipDowngradeAddresses;
    }

    /**
     * Builds the domain-to-firm map lazily under the instance lock and returns the shared static
     * map itself rather than a copy. For example, a firm with domain "F" and domain list [a, b]
     * yields a→F and b→F.
     */
    public Map<String, String> getDomainFirmMap() {
        // Read before taking the lock, so a build uses the strategy that was current at entry.
        final CdnTotalStrategy cdnTotalStrategy = this.totalStrategy;
        synchronized (this) {
            Map<String, String> cdnFirmMap = CdnConfigManager.domainFirmCache;
            // A non-empty cache counts as already built. If a build yields no entries, the map
            // stays empty and the scan repeats on every call.
            if (SafeCollections.size(cdnFirmMap) != 0) {
                return cdnFirmMap;
            } else if (cdnTotalStrategy == null) {
                return domainFirmCache;
            }
            List<CdnFirm> cdnFirmStrategy = cdnTotalStrategy.getCdnFirmStrategy();
            if (cdnFirmStrategy == null || SafeCollections.size(cdnFirmStrategy) == 0) {
                return domainFirmCache;
            }
            CdnFirm firm;
            Iterator<CdnFirm> iterator = SafeCollections.iterator(cdnFirmStrategy);
            while (iterator.hasNext()) {
                firm = iterator.next();
                if (firm == null) {
                    continue;
                }
                List<String> cdnFirmDomainList = firm.getCdnFirmDomainList();
                // Firms with a null or empty domain are skipped because there is no value to map
                // their listed domains to.
                if (TextUtils.isEmpty(firm.getDomain())) {
                    continue;
                }
                Iterator<String> cdnFirmDomainIter = SafeCollections.iterator(cdnFirmDomainList);
                while (cdnFirmDomainIter.hasNext()) {
                    String domain = cdnFirmDomainIter.next();
                    SafeCollections.put(domainFirmCache, domain, firm.getDomain());
                }
            }
        }
        return domainFirmCache;
    }

    public ExceptionCodeStrategy getExceptionCodeStrategy() {
        return exceptionCodeStrategy;
    }

    /**
     * Copies every non-null ip_list into the shared set; entries that are null or have no list are
     * skipped, and no entry is ever removed.
     */
    private void loadIpAddresses() {
        CdnTotalStrategy cdnTotalStrategy = this.totalStrategy;
        if (cdnTotalStrategy == null) {
            return;
        }
        List<IpDowngradeAddress> addresses = cdnTotalStrategy.getIpStrategy();
        if (addresses == null || SafeCollections.size(addresses) <= 0) {
            return;
        }
        Iterator<IpDowngradeAddress> iterator = SafeCollections.iterator(addresses);
        while (iterator.hasNext()) {
            IpDowngradeAddress address = iterator.next();
            if (address == null || address.getIpList() == null) {
                continue;
            }
            ipDowngradeAddresses.addAll(address.getIpList());
        }
    }

    /**
     * Uses an index loop that re-reads the size on each pass. An exception from one listener is
     * logged with its index, and the remaining listeners still run. The caches are cleared only
     * after all listeners return, so inside onConfigUpdated getDomainFirmMap and getCdnDetectUrl
     * still answer from entries built on the previous strategy.
     */
    private void clearAndNotifyListeners() {
        CdnConfigListener listener;
        for (int i = 0; i < SafeCollections.size(listeners); i++) {
            listener = SafeCollections.get(listeners, i);
            if (listener == null) {
                continue;
            }
            try {
                listener.onConfigUpdated();
            } catch (Exception e) {
                Logger2.error("Cdn.ConfigManager", "listenerList.size():" + SafeCollections.size(listeners) + ", index:" + i);
            }
        }

        detectUrlCache.clear();
        // Clearing under the same lock as getDomainFirmMap keeps a clear from interleaving with an
        // in-progress build of that map.
        synchronized (this) {
            domainFirmCache.clear();
        }
    }

    /**
     * Returns the first detect rule in list order whose domain matches, caching only hits, so a
     * domain that matches nothing is rescanned on every call. With the default JSON,
     * "img.imgcdn.example" fails no exact rule before the regex "^.*\.imgcdn\.example" matches it
     * as match_type 1.
     */
    public CdnDetectUrl getCdnDetectUrl(String redirectDomain) {
        CdnDetectUrl detectUrl = SafeCollections.get(detectUrlCache, redirectDomain);
        if (detectUrl != null) {
            return detectUrl;
        }
        CdnTotalStrategy cdnTotalStrategy = this.totalStrategy;
        if (cdnTotalStrategy == null) {
            return null;
        }

        List<CdnDetectUrl> cdnDetectUrlList = cdnTotalStrategy.getCdnDetectStrategy();
        if (cdnDetectUrlList == null || SafeCollections.size(cdnDetectUrlList) == 0) {
            return null;
        }
        try {
            String domain;
            int matchType;
            // The loop stops at the first match, so earlier list entries take priority over later
            // ones. Entries with any match type other than 0 or 1 are never selected.
            for (CdnDetectUrl url : cdnDetectUrlList) {
                domain = url.getDomain();
                matchType = url.getMatchType();
                if (domain == null) {
                    continue;
                }
                // match type 0: exact domain, 1: regular expression
                if (matchType == 0 && redirectDomain.equals(domain)) {
                    detectUrlCache.put(redirectDomain, url);
                    break;
                } else if (matchType == 1 && Pattern.matches(domain, redirectDomain)) {
                    detectUrlCache.put(redirectDomain, url);
                    break;
                }
            }
            // Read back from the cache so that both match branches share one return; with no match
            // this yields null.
            return SafeCollections.get(detectUrlCache, redirectDomain);
        } catch (Exception e) {
            Logger2.error("Cdn.ConfigManager", "getCdnDetectUrl redirectDomain:%s, occur e:%s", redirectDomain, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Synchronized on the instance. A null listener is logged and ignored, and contains uses
     * equals, so an equal listener already present is not added a second time.
     */
    public synchronized void addListener(CdnConfigListener listener) {
        if (listener == null) {
            Logger2.warn("Cdn.ConfigManager", "listener is null");
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Logger2.info("Cdn.ConfigManager", "listener:" + listener.getListenerName());
        }
    }

}
