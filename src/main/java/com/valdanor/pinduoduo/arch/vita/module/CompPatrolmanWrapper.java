/*
 * Wraps another patrol task. patrol runs the delegate's patrol, then, if the meta-info report
 * switch is on, posts a task on the shared BS handler to run 20 s later. That task reports each V3
 * request component's id, default version and whether it is a V3 component, but only if pull-push
 * fetch or query is enabled at that time.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RequestCompInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompPatrolmanWrapper implements CompPatrolTask {
    private static final String TAG = "Vita.CompPatrolmanWrapper";

    private final CompPatrolTask delegate;

    public CompPatrolmanWrapper(CompPatrolTask delegate) {
        this.delegate = delegate;
    }

    @Override
    public void patrol() {
        // The delegate runs first, and the report is scheduled whatever the delegate did.
        this.delegate.patrol();

        reportV3Later();
    }

    private void reportV3Later() {
        if (AbTestUtils.isPatrolReportMetaInfoEnabled()) {
            HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("CompPatrolmanWrapper#delayReportV3CompMetaInfo", new Runnable() {
                @Override
                public void run() {
                    // This switch is checked when the delayed task runs, not when patrol is
                    // called.
                    if (!AbTestUtils.isPullPushFetchEnabled() && !AbTestUtils.isPullPushQueryEnabled()) {
                        return;
                    }
                    Logger2.info(TAG, "reportV3CompMetaInfo");
                    Iterator<V3RequestCompInfo> iterator = SafeCollections.iterator(MetaInfoDataCenter.getInstance().getAllMetaInfo());
                    while (iterator.hasNext()) {
                        V3RequestCompInfo requestComp = iterator.next();
                        reportCompMeta(requestComp);
                    }
                }
            }, 20 * 1000);
        }
    }

    private void reportCompMeta(V3RequestCompInfo requestComp) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "compId", requestComp.getCompId());
        SafeCollections.put(tags, "compVersion", requestComp.getDefaultVersion());
        // The V3 check is sent as the text "true" or "false".
        SafeCollections.put(tags, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(requestComp.getCompId())));
        VitaContext.getVitaReporter().onReport(91149, tags, null, null, null);
    }

}
