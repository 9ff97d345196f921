package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One entry of "backup_domain_strategy": the backup domains of a domain with their weights.
 * transform() turns the weight map into the two parallel lists that StrategyManager reads.
 */
public class Backup {
    @SerializedName("domain")
    private String domain;

    @SerializedName("backup_domains")
    private Map<String, Integer> backupDomains;

    private transient List<String> backupDomainList;

    private transient List<Integer> backupWeightList;

    public String getDomain() {
        return domain;
    }

    public List<String> getBackupDomainList() {
        return backupDomainList;
    }

    public List<Integer> getBackupWeightList() {
        return backupWeightList;
    }

    void transform() {
        List<String> domains = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (backupDomains != null) {
            for (Map.Entry<String, Integer> entry : backupDomains.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                domains.add(entry.getKey());
                weights.add(entry.getValue() != null ? entry.getValue() : 0);
            }
        }
        backupDomainList = domains;
        backupWeightList = weights;
    }
}
