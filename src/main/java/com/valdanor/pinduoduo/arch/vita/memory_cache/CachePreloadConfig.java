/*
 * Parsed the same way as CacheConfig but for preload lists, and kept as a List, so input order and
 * duplicate ids survive. CacheControllerImpl merges every parsed instance into one set.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CachePreloadConfig {
    @SerializedName("comp_infos")
    private List<CompInfo> compInfos;
    private List<String> compIdList;

    /**
     * Computed on first call and kept. An id is kept when it is non-empty and either has no
     * experiment key or its experiment flag reads true, with false as the default, so flag values
     * are frozen at first read. A null comp_infos yields an empty list.
     */
    public List<String> getCompIdList() {
        if (compIdList == null) {
            List<String> tempList = new ArrayList<>();
            if (compInfos != null) {
                Iterator iterator = SafeCollections.iterator(compInfos);
                while (iterator.hasNext()) {
                    CompInfo compInfo = (CompInfo) iterator.next();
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
        return "CachePreloadConfig{" +
                "compInfos=" + compInfos +
                '}';
    }
}
