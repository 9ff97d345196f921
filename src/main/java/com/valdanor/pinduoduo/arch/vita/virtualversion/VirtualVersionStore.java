/*
 * Holds a map from component id to virtual version, replaced as a whole through
 * setVirtualVersionMap. Readers receive a new HashMap copy, or an empty map and a logged warning
 * while none has been set, so changing a result never touches the stored map.
 */
package com.valdanor.pinduoduo.arch.vita.virtualversion;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VirtualVersionStore {

    private static final String logTag = "Vita.VirtualVersions";

    /**
     * 虚拟组件配置
     */
    private Map<String, String> virtualVersionMap = null;

    public void setVirtualVersionMap(Map<String, String> virtualVersionMap) {
        this.virtualVersionMap = virtualVersionMap;
        Logger.debug(logTag, "setVirtualVersionMap: %s", virtualVersionMap);
    }

    public Map<String, String> getVirtualVersionMap() {
        if (virtualVersionMap == null) {
            Logger.warn(logTag, "virtual version is null");
            return new HashMap<>();
        }
        return new HashMap<>(virtualVersionMap);
    }

    /**
     * Copies the whole map once, then keeps only the requested ids it contains. For example, ids
     * {a, b} against the map {a=1.0} give {a=1.0}. Ids that are missing are left out.
     */
    public Map<String, String> filterVirtualVersions(Collection<String> compIds) {
        if (EmptyCheck.isEmpty(compIds)) {
            return new HashMap<>();
        }

        Map<String, String> result = new HashMap<>();
        Map<String, String> vvMap = getVirtualVersionMap();
        for (String compId : compIds) {
            if (vvMap.containsKey(compId)) {
                SafeCollections.put(result, compId, SafeCollections.get(vvMap, compId));
            }
        }
        return result;
    }

    /**
     * Builds a full copy of the map for this single lookup.
     */
    public String getVirtualVersion(String compId) {
        return SafeCollections.get(getVirtualVersionMap(), compId);
    }
}
