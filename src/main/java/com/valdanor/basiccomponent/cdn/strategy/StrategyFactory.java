package com.valdanor.basiccomponent.cdn.strategy;

import com.valdanor.basiccomponent.cdn.manager.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.RouteRule;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.abtest.AbTestManager;

import java.util.List;

/**
 * Applies the first configured route rule whose AB switch is on and whose input matches the host.
 */
public class StrategyFactory implements StrategyPolicy {

    @Override
    public String redirect(String originUrl) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        if (strategy == null) {
            return originUrl;
        }
        List<RouteRule> rules = strategy.getRouteStrategy();
        if (rules == null) {
            return originUrl;
        }
        String host = UrlUtil.getHost(originUrl);
        for (RouteRule rule : rules) {
            if (rule == null || rule.getOutput() == null || !rule.matches(host)) {
                continue;
            }
            if (rule.getAbKey() != null && !AbTestManager.getAbTest().isFlowControl(rule.getAbKey(), false)) {
                continue;
            }
            String url = UrlUtil.replaceHost(originUrl, host, rule.getOutput());
            if (rule.getScheme() == 2) {
                url = url.startsWith("http://") ? "https://" + url.substring("http://".length()) : url;
            } else if (rule.getScheme() == 1) {
                url = UrlUtil.toHttp(url);
            }
            return url;
        }
        return originUrl;
    }
}
