package com.valdanor.pinduoduo.net_adapter;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Multi-active routing of API requests. The config lists the sites with their hosts and the
 * business units with their API paths, shard keys and sites. A request to a host of any site whose
 * path belongs to a business unit is sent to the host of that unit's site; everything else passes
 * through unchanged. Subclasses supply the config and the switches.
 */
public abstract class AbstractMultiActiveAdapter {
    private static final String TAG = "MultiActiveAdapter";

    private volatile BizUnitMultiActiveModel cachedModel;

    public abstract String getShardValue(String shardKey);

    public abstract boolean isEnableForShortLink();

    public abstract GslbAndPreLinkConfig getGslbAndPreLinkConfig();

    public abstract BizUnitMultiActiveModel getBizUnitMultiActiveModel();

    /**
     * The outcome of a redirect lookup; an empty redirectUrl means the request stays as it is.
     */
    public static class Result {
        public String redirectUrl;
        public List<String> redirectIps = new ArrayList<>();
        public String redirectHost;
        public boolean hostReplaced;
        public String redirectSource;
        public String multiSet;
        public boolean cacheHit;
        public long ruleId;
        public long ruleVersion;
        public long configVersion;
        public String extraInfo;
        public long redirectHostLogicCost;
        public boolean forceInitNovaAb;
    }

    public void onMultiActiveConfigChanged() {
        cachedModel = null;
        Logger2.info(TAG, "multi active config changed");
    }

    public void onGslbAndPreLinkConfigChanged() {
        Logger2.info(TAG, "gslb and prelink config changed:%s", getGslbAndPreLinkConfig() != null);
    }

    private BizUnitMultiActiveModel getModel() {
        BizUnitMultiActiveModel model = cachedModel;
        if (model == null) {
            model = getBizUnitMultiActiveModel();
            cachedModel = model;
        }
        return model;
    }

    public boolean isMultiActiveHost(String host) {
        return findSiteOfHost(getModel(), host) != null;
    }

    public MultiActiveInfo getMultiActiveInfo(String host, String path, String shardKey, String shardValue) {
        BizUnitMultiActiveModel model = getModel();
        if (findSiteOfHost(model, host) == null) {
            return null;
        }
        MultiActiveApiModel apiModel = findApiModel(model, path);
        if (apiModel == null) {
            return null;
        }
        MultiActiveInfo info = new MultiActiveInfo();
        info.host = host;
        List<ShardKeyPriority> keys = sortedShardKeys(apiModel);
        info.shardKey = keys.isEmpty() ? "" : keys.get(0).key;
        return info;
    }

    public Result getRedirectHostInfo(String url, String traceId, String userId, String platform, List<String> nibIps) {
        long start = SystemClock.elapsedRealtime();
        if (!isEnableForShortLink() || TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        BizUnitMultiActiveModel model = getModel();
        SiteModel originSite = findSiteOfHost(model, host);
        MultiActiveApiModel apiModel = originSite == null ? null : findApiModel(model, uri.getPath());
        if (apiModel == null || apiModel.siteIds == null || apiModel.siteIds.isEmpty()) {
            return null;
        }
        int siteId = apiModel.siteIds.get(pickSiteIndex(apiModel));
        SiteModel targetSite = findSite(model, siteId);
        if (targetSite == null || targetSite.hosts == null || targetSite.hosts.isEmpty()) {
            Logger2.warn(TAG, "no host for site:%d traceId:%s", siteId, traceId);
            return null;
        }
        // The host keeps its position, so a site's n-th host maps to the n-th host of the other.
        int hostIndex = originSite.hosts.indexOf(host);
        String targetHost = targetSite.hosts.get(hostIndex >= 0 && hostIndex < targetSite.hosts.size() ? hostIndex : 0);

        Result result = new Result();
        result.redirectHost = targetHost;
        result.hostReplaced = !TextUtils.equals(host, targetHost);
        result.redirectUrl = result.hostReplaced ? uri.buildUpon().encodedAuthority(
                uri.getPort() > 0 ? targetHost + ":" + uri.getPort() : targetHost).build().toString() : url;
        result.redirectSource = "config";
        result.multiSet = "1," + siteId;
        result.ruleId = apiModel.bizUnit;
        result.configVersion = model.version;
        result.extraInfo = apiModel.bizUnitName;
        result.redirectHostLogicCost = SystemClock.elapsedRealtime() - start;
        Logger2.info(TAG, "redirect traceId:%s host:%s -> %s site:%d", traceId, host, targetHost, siteId);
        return result;
    }

    public Result getRedirectHostInfoV2(String url, String traceId, String userId, String platform, List<String> nibIps) {
        return getRedirectHostInfo(url, traceId, userId, platform, nibIps);
    }

    /**
     * The first shard key (by priority) with a value picks the site; without one the first site of
     * the unit is used.
     */
    private int pickSiteIndex(MultiActiveApiModel apiModel) {
        for (ShardKeyPriority key : sortedShardKeys(apiModel)) {
            String value = getShardValue(key.key);
            if (!TextUtils.isEmpty(value)) {
                return (value.hashCode() & Integer.MAX_VALUE) % apiModel.siteIds.size();
            }
        }
        return 0;
    }

    private static List<ShardKeyPriority> sortedShardKeys(MultiActiveApiModel apiModel) {
        List<ShardKeyPriority> keys = new ArrayList<>();
        if (apiModel.shardKeyPriorities != null) {
            for (ShardKeyPriority key : apiModel.shardKeyPriorities) {
                if (key != null && !TextUtils.isEmpty(key.key)) {
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys, new Comparator<ShardKeyPriority>() {
            @Override
            public int compare(ShardKeyPriority o1, ShardKeyPriority o2) {
                return Integer.compare(o1.priority, o2.priority);
            }
        });
        return keys;
    }

    private static SiteModel findSiteOfHost(BizUnitMultiActiveModel model, String host) {
        if (model == null || model.siteModelList == null || TextUtils.isEmpty(host)) {
            return null;
        }
        for (SiteModel site : model.siteModelList) {
            if (site != null && site.hosts != null && site.hosts.contains(host)) {
                return site;
            }
        }
        return null;
    }

    private static SiteModel findSite(BizUnitMultiActiveModel model, int siteId) {
        if (model.siteModelList != null) {
            for (SiteModel site : model.siteModelList) {
                if (site != null && site.id == siteId) {
                    return site;
                }
            }
        }
        return null;
    }

    /**
     * A unit serves a path when one of its paths equals it or is a prefix ending in '/'.
     */
    private static MultiActiveApiModel findApiModel(BizUnitMultiActiveModel model, String path) {
        if (model == null || model.multiActiveApiModelList == null || TextUtils.isEmpty(path)) {
            return null;
        }
        for (MultiActiveApiModel apiModel : model.multiActiveApiModelList) {
            if (apiModel == null || apiModel.paths == null) {
                continue;
            }
            for (String p : apiModel.paths) {
                if (!TextUtils.isEmpty(p) && (path.equals(p) || (p.endsWith("/") && path.startsWith(p)))) {
                    return apiModel;
                }
            }
        }
        return null;
    }
}
