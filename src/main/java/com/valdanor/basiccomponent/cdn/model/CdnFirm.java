package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One entry of "preheat_strategy": a domain and the vendor domains it is spread over, by weight.
 */
public class CdnFirm {
    @SerializedName("domain")
    private String domain;

    @SerializedName("preheat_domains")
    private Map<String, Integer> preheatDomains;

    private transient List<String> cdnFirmDomainList;

    private transient List<Integer> cdnFirmWeightList;

    public String getDomain() {
        return domain;
    }

    public List<String> getCdnFirmDomainList() {
        return cdnFirmDomainList;
    }

    public List<Integer> getCdnFirmWeightList() {
        return cdnFirmWeightList;
    }

    void transform() {
        List<String> domains = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (preheatDomains != null) {
            for (Map.Entry<String, Integer> entry : preheatDomains.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                domains.add(entry.getKey());
                weights.add(entry.getValue() != null ? entry.getValue() : 0);
            }
        }
        cdnFirmDomainList = domains;
        cdnFirmWeightList = weights;
    }
}
