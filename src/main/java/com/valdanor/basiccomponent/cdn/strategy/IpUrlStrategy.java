package com.valdanor.basiccomponent.cdn.strategy;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;

/**
 * Keeps the chosen url while its domain is enabled; otherwise moves to a configured backup
 * domain of the origin host. Declines when neither is usable.
 */
public class IpUrlStrategy implements UrlStrategy {

    @Override
    public Pair<Boolean, String> resolve(String businessType, String url, String originHost) {
        String host = UrlUtil.getHost(url);
        if (FetcherRecordManager.checkDomainEnabled(businessType, host)
                && FetcherRecordManager.isConnectiveDomainAvailable(host)) {
            return new Pair<>(true, url);
        }
        return StrategyManager.getInstance().pickBackupUrl(businessType, url, host, null, originHost);
    }
}
