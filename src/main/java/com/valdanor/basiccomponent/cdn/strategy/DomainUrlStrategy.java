package com.valdanor.basiccomponent.cdn.strategy;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.basiccomponent.cdn.manager.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.util.RandomSelector;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads a host over its preheated vendor domains by the configured weights, skipping domains
 * that are disabled after failures. Declines when the host has no preheat entry.
 */
public class DomainUrlStrategy implements UrlStrategy {

    @Override
    public Pair<Boolean, String> resolve(String businessType, String url, String originHost) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<CdnFirm> firms = strategy != null ? strategy.getCdnFirmStrategy() : null;
        if (firms == null || originHost == null) {
            return new Pair<>(false, url);
        }
        for (CdnFirm firm : firms) {
            if (firm == null || !originHost.equals(firm.getDomain()) || firm.getCdnFirmDomainList() == null) {
                continue;
            }
            List<String> domains = firm.getCdnFirmDomainList();
            List<Integer> weights = firm.getCdnFirmWeightList();
            List<String> candidates = new ArrayList<>();
            List<Integer> candidateWeights = new ArrayList<>();
            for (int i = 0; i < domains.size(); i++) {
                String domain = domains.get(i);
                if (domain != null && FetcherRecordManager.checkDomainEnabled(businessType, domain)) {
                    candidates.add(domain);
                    candidateWeights.add(SafeCollections.listGet(weights, i));
                }
            }
            if (candidates.isEmpty()) {
                return new Pair<>(false, url);
            }
            int index = RandomSelector.getInstance().selectByWeight(candidateWeights, true);
            if (index < 0 || index >= candidates.size()) {
                index = RandomSelector.getInstance().nextIndex(candidates.size());
            }
            return new Pair<>(true, UrlUtil.replaceHost(url, originHost, candidates.get(index)));
        }
        return new Pair<>(false, url);
    }
}
