/*
 * Holds one snapshot of pulled component metadata: the abandon list, a map from component name to
 * its response info, the last pull time and a user sequence. The query methods filter that map
 * either by autoUpgrade and isValid, or by requested names.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaInfoModel {
    /**
     * LOG TAG
     */
    private static final String LOG_TAG = "Vita.PullPush.MetaInfoModel";

    /**
     * Disable components list
     */
    private List<String> abandonList;

    /**
     * All of component info, keyed by component name
     */
    private Map<String, V3RespCompInfo> compIdCompInfoMap;

    /**
     * The last pull time
     */
    private long lastPullTime;

    /**
     * User sequence
     */
    private long userSeq;

    public MetaInfoModel(List<String> abandonList, Map<String, V3RespCompInfo> compIdCompInfoMap,
                         long lastPullTime, long userSeq) {
        // The list and map are copied, so later changes by the caller do not reach the model;
        // neither argument may be null. The getters for them return these copies themselves, not
        // new ones.
        this.abandonList = new ArrayList<>(abandonList);
        this.compIdCompInfoMap = new HashMap<>(compIdCompInfoMap);
        this.lastPullTime = lastPullTime;
        this.userSeq = userSeq;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    /**
     * Builds a new list on each call with every entry that has autoUpgrade set and passes isValid;
     * the order follows the HashMap and is not defined.
     */
    public List<V3RespCompInfo> getAutoUpgradeList() {
        List<V3RespCompInfo> autoUpgradeList = new ArrayList<>();
        for (V3RespCompInfo compInfo : compIdCompInfoMap.values()) {
            if (compInfo.autoUpgrade && compInfo.isValid()) {
                autoUpgradeList.add(compInfo);
            }
        }
        return autoUpgradeList;
    }

    /**
     * Looks each requested name up in the map and keeps the entries that exist and pass isValid,
     * in request order; unknown names are logged and skipped. A name requested twice yields its
     * entry twice.
     */
    public List<V3RespCompInfo> getValidCompInfos(List<UpdateComp> compNames) {
        List<V3RespCompInfo> validComps = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(compNames);
        while (iterator.hasNext()) {
            UpdateComp compName = (UpdateComp) iterator.next();
            V3RespCompInfo respCompInfo = SafeCollections.get(compIdCompInfoMap, compName.name);
            if (respCompInfo == null) {
                Logger2.info(LOG_TAG, "can not found comp : %s", compName.name);
                continue;
            }

            if (respCompInfo.isValid()) {
                validComps.add(respCompInfo);
            }
        }

        return validComps;
    }

    public List<V3RespCompInfo> getAllCompList() {
        return new ArrayList<>(compIdCompInfoMap.values());
    }

    public long getLastPullTime() {
        return lastPullTime;
    }

    public long getUserSeq() {
        return userSeq;
    }

    public Map<String, V3RespCompInfo> getCompIdCompInfoMap() {
        return compIdCompInfoMap;
    }

}
