/*
 * Reports, once per component id, the first time that component is hit after app start. Both
 * callbacks share processedComps, a concurrent set, so an id reported through either path is never
 * reported again by this instance. onCompsHit runs on an IO thread and reports the local version,
 * or "0.0.0" if none. onCompHit maps a URL to component ids, records resource use, and reports
 * only when exactly one id matches or when the special web id applies.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.CompUrlMatcher;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirstHitManagerImpl implements FirstHitListener {
    /**
     * Set.add returns false for an id already present, which is how each method skips repeats.
     */
    private final Set<String> processedComps = new CopyOnWriteArraySet<>();
    private final LocalCompRepository compManager;

    public FirstHitManagerImpl(LocalCompRepository compManager) {
        this.compManager = compManager;
    }

    @Override
    public void onCompsHit(List<String> result) {
        // With the switch off, nothing is marked, so these ids can still be reported later through
        // onCompHit.
        if (!ABUtils.isCompFirstHitUpdateSwitch()) return;

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "FirstHitManagerImpl#compFirstHitProcess", () -> {
            Iterator<String> iterator = SafeCollections.iterator(result);
            while (iterator.hasNext()) {
                String compId = iterator.next();
                if (!processedComps.add(compId)) {
                    continue;
                }

                // Cost is the wall-clock time since the provider's app start time, in
                // milliseconds.
                long costTime = System.currentTimeMillis() - VitaContext.getVitaProvider().appStartTime();
                // Stays "0.0.0", with found = false, when the component is not in the local
                // repository.
                String localVersion = "0.0.0";
                boolean found = false;
                LocalComponentInfo compInfo = compManager.getLocalCompInfo(compId);
                if (compInfo != null) {
                    localVersion = compInfo.version;
                    found = true;
                }
                ApmTool.reportFirstHit(compId, found, "", localVersion, costTime, true);
            }
        });
    }

    @Override
    public void onCompHit(String url, String hitFile, String type) {
        List<String> result = CompUrlMatcher.getInstance().matchCompIds(url, type);
        // Resource usage is recorded for all matched ids before any first-hit filtering.
        CompResourceVisitHelper.getInstance().updateUsedCompId(result, url);

        String firstHitCompId = url;

        // If url equals "com.valdanor.pinduoduo.web" and the switch is on, the url itself is the
        // id and the match result is ignored. Otherwise exactly one matched id is required: zero,
        // several or null return without marking anything.
        if (!TextUtils.equals(url, "com.valdanor.pinduoduo.web") || !ABUtils.isCompFirstHitUpdateSwitch()) {
            if (result == null || SafeCollections.size(result) != 1) return;
            firstHitCompId = SafeCollections.getAt(result, 0);
        }

        // The id is marked before the report, so a repeat call returns here even if reporting
        // fails.
        if (!processedComps.add(firstHitCompId)) {
            return;
        }

        long costTime = System.currentTimeMillis() - VitaContext.getVitaProvider().appStartTime();
        String hitComp = compManager.getCompVersion(firstHitCompId);
        // found means hitFile is non-empty; the reported version comes from getCompVersion.
        ApmTool.reportFirstHit(firstHitCompId, !TextUtils.isEmpty(hitFile), type, hitComp, costTime, false);
    }
}
