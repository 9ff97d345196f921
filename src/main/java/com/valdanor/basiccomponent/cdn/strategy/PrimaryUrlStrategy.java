package com.valdanor.basiccomponent.cdn.strategy;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.basiccomponent.cdn.manager.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.RouteRule;
import com.valdanor.pinduoduo.arch.quickcall.freeflow.FreeFlowStateManager;

import java.util.List;

/**
 * On a free-flow (zero-rated) mobile plan, switches the host to its free-flow domain.
 */
public class PrimaryUrlStrategy implements UrlStrategy {

    @Override
    public Pair<Boolean, String> resolve(String businessType, String url, String originHost) {
        if (FreeFlowStateManager.getInstance().isFreeFlow() != FreeFlowStateManager.FreeFlowStateEnmu.FREEFLOW) {
            return new Pair<>(false, url);
        }
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<RouteRule> rules = strategy != null ? strategy.getFreeFlowStrategy() : null;
        if (rules == null || originHost == null) {
            return new Pair<>(false, url);
        }
        for (RouteRule rule : rules) {
            if (rule != null && rule.getOutput() != null && originHost.equals(rule.getInput())) {
                return new Pair<>(true, UrlUtil.replaceHost(url, originHost, rule.getOutput()));
            }
        }
        return new Pair<>(false, url);
    }
}
