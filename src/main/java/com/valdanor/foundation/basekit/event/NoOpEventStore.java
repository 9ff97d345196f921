/*
 * Event storage that keeps nothing: saves and deletes do nothing, count is 0, and both queries
 * return null.
 */
package com.valdanor.foundation.basekit.event;

import android.util.Pair;

import com.valdanor.pinduoduo.event.entity.EventReportable;
import com.valdanor.pinduoduo.event.store.EventStorage;

import java.util.List;
import java.util.Set;

public class NoOpEventStore implements EventStorage {
    @Override
    public void save(EventReportable reportable) {
        //no-op 不需要本地存储
    }

    @Override
    public void deleteAll(List<String> list) {
        //no-op 不需要本地存储

    }

    /**
     * Returns null, not an empty list, so callers get no stored events to resend.
     */
    @Override
    public List<EventReportable> query(String biz, int size, int before, int priority) {
        //no-op 不需要本地存储

        return null;
    }

    @Override
    public int count() {
        //no-op 不需要本地存储

        return 0;
    }

    @Override
    public void deleteExpired(int hours) {
        //no-op 不需要本地存储

    }

    /**
     * Also null rather than an empty set.
     */
    @Override
    public Set<Pair<String, Integer>> listBizPriorities() {
        return null;
    }

    @Override
    public void delete(String s) {

    }
}
