package com.valdanor.basiccomponent.cdn.strategy;

import android.util.Pair;

/**
 * One step of choosing the url a CDN fetch starts with.
 */
public interface UrlStrategy {
    /**
     * @param businessType the CdnClient's business, which keys the domain probes
     * @param url          the url chosen so far
     * @param originHost   the host after routing, which keys the configured rules
     * @return (true, new url) when this step applies, else (false, url)
     */
    Pair<Boolean, String> resolve(String businessType, String url, String originHost);
}
