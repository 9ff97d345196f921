/*
 * Declares the data operations for per-component access records and provides one default
 * operation, updateAll, built only from the interface's own key lookup and batch insert.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.component.ComponentKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface VitaAccessDao {

    String TAG = "Vita.VitaAccessDao";

    void insert(VitaAccessInfo vitaAccessInfo);

    void insertAll(List<VitaAccessInfo> vitaAccessInfos);

    // Records one access for every component and writes all records back in a single insert.
    default void updateAll(Set<ComponentKey> accessComponents) {
        List<VitaAccessInfo> updatedAccessList = new ArrayList<>();

        for (ComponentKey component : accessComponents) {
            Logger2.i(TAG, "onCompAccess, compId : %s, version : %s", component.getCompId(), component.getVersion());
            // A key with no stored row gives null here; the new record then starts at count 0 with
            // an empty history, so after recordAccess it has count 1.
            VitaAccessInfo vitaAccessInfo = getByCompIdVersion(component.getCompId(), component.getVersion());

            if (vitaAccessInfo == null) {
                Logger2.i(TAG, "compId : %s , version : %s, first access", component.getCompId(), component.getVersion());
                vitaAccessInfo = new VitaAccessInfo(component.getCompId(), component.getVersion());
            }

            vitaAccessInfo.recordAccess();
            updatedAccessList.add(vitaAccessInfo);
        }

        // Called once for the whole set, even when it is empty, with records in the set's
        // iteration order.
        insertAll(updatedAccessList);
    }

    List<VitaAccessInfo> loadAll();

    List<VitaAccessInfo> getByCompId(String vitaCompId);

    VitaAccessInfo getByCompIdVersion(String vitaCompId, String version);
}
