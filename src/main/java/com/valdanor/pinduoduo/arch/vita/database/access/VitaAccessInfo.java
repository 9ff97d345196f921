/*
 * Holds one component version's access record: a running access count and a bounded list of access
 * timestamps, both updated in place by recordAccess.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class VitaAccessInfo {

    private static final String TAG = "VitaAccessInfo";
    /**
     * Upper bound on the history length; once it is exceeded, entries are dropped from the front.
     */
    private static final long HISTORY_SIZE = 20;

    public String compId;

    public String version;

    public long accessCount;

    public List<String> accessHistory;

    public VitaAccessInfo(String compId, String version, long accessCount, List<String> accessHistory) {
        // These defaults are overwritten by the arguments below; the history list passed in is
        // stored as is, not copied, so recordAccess changes the caller's list.
        this.accessCount = 0;
        this.accessHistory = new ArrayList<>();

        this.compId = compId;
        this.version = version;
        this.accessCount = accessCount;
        this.accessHistory = accessHistory;
    }

    public VitaAccessInfo(String compId, String version) {
        this(compId, version, 0, new ArrayList<>());
    }

    public void recordAccess() {
        Logger2.i(TAG, "record access, compId : %s, version : %s", compId, version);
        accessCount++;

        long now = System.currentTimeMillis();
        accessHistory.add(String.valueOf(now));

        // Keep only the most recent access timestamps.
        while (SafeCollections.size(accessHistory) > HISTORY_SIZE) {
            // New entries are appended at the end, so index 0 is the oldest; for example, with 20
            // entries a new access makes 21, and one removal brings the list back to 20.
            accessHistory.remove(0);
        }
    }

    @Override
    public String toString() {
        return "VitaAccessInfo{" +
                "compId='" + compId + '\'' +
                ", version='" + version + '\'' +
                ", accessCount=" + accessCount +
                ", accessHistory=" + accessHistory +
                '}';
    }
}
