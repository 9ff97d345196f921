/*
 * Holds the Gson-parsed component list for the memory cache and turns it into the set of component
 * ids that may be read from disk into the cache on a miss.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;

import java.util.HashSet;
import java.util.Set;

public class CacheConfig {
    @SerializedName("comp_infos")
    private Set<CompInfo> compInfos;
    private Set<String> compIdList;

    /**
     * Builds the set once and keeps it. Entries with an empty comp id are dropped. Entries with no
     * experiment key always count. Others count only while their experiment flag reads true, with
     * false as the default. Flag changes after the first call are not seen.
     */
    public Set<String> getCompIdList() {
        if (compIdList == null) {
            Set<String> tempList = new HashSet<>();
            if (compInfos != null) {
                for (CompInfo compInfo : compInfos) {
                    if (!TextUtils.isEmpty(compInfo.getCompId())) {
                        if (TextUtils.isEmpty(compInfo.getExpKey())) {
                            tempList.add(compInfo.getCompId());
                        } else if (AbTestManager.getBoolean(compInfo.getExpKey(), false)) {
                            tempList.add(compInfo.getCompId());
                        }
                    }
                }
            }
            compIdList = tempList;
        }
        return compIdList;
    }

    @Override
    public String toString() {
        return "CacheConfig{" +
                "compInfoList=" + compInfos +
                '}';
    }
}
