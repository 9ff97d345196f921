package com.valdanor.basiccomponent.cdn.strategy;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;

/**
 * Last resort when no domain is usable: one of the origin host's downgrade IPs.
 */
public class NoopUrlStrategy implements UrlStrategy {

    @Override
    public Pair<Boolean, String> resolve(String businessType, String url, String originHost) {
        return StrategyManager.getInstance().pickIpUrl(url, UrlUtil.getHost(url), null, originHost);
    }
}
