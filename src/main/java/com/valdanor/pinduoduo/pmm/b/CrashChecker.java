/*
 * Decides once per process run whether the native reporter may start, and persists a refusal after
 * repeated crashes in it. check caches the result of isAllowInit. That method first reads a flag
 * from a key-value store named after the process, then fetches the latest crashes up to the
 * configured limit. If exactly that many are returned and every stack contains the configured
 * keyword, it stores false, tracks an event and refuses. Any exception during the check allows
 * startup.
 */
package com.valdanor.pinduoduo.pmm.b;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.storage.KvStoreApi;
import com.valdanor.core.storage.KvStoreFactory;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.pmm.a.PmmReportConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashChecker {

    private boolean enabled = true;

    private boolean checked = false;

    private static volatile CrashChecker instance;

    public static CrashChecker getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * Only the first call evaluates isAllowInit; later calls return the cached answer.
     */
    public boolean check() {
        if (!checked) {
            enabled = isAllowInit();
            checked = true;
        }

        return enabled;
    }

    public boolean isAllowInit() {
        try {
            KvStoreApi.KvStore config = KvStoreFactory.getInstance().create(getProcessTag(), false);
            boolean isAllowInit = config.getBoolean("isAllowInit", true);
            // A stored false from an earlier run refuses startup before any crash lookup.
            if (!isAllowInit) return false;
            int limit = PmmReportConfig.getInstance().getCrashLimit();
            String crashKeywords = PmmReportConfig.getInstance().getCrashKeyword();
            List<ExceptionBean> exceptionBeans = CrashReporter.getInstance().getLatestExceptions(limit);
            // Example with limit 2: two latest crashes whose stacks both contain the keyword
            // disable reporting. If either stack lacks it, or fewer than two crashes are recorded,
            // startup is allowed.
            if (exceptionBeans != null && exceptionBeans.size() == limit) {
                boolean isAllOver = true;
                for (ExceptionBean bean : exceptionBeans) {
                    if (!bean.getCrashStacks().contains(crashKeywords)) {
                        isAllOver = false;
                        break;
                    }
                }
                if (isAllOver) {
                    // Stored before the event is tracked, so later runs are refused by the flag
                    // alone.
                    config.putBoolean("isAllowInit", false);
                    reportCrashLimit(limit, exceptionBeans.get(0).getExceptionInfo());
                    return false;
                }
            }

        }catch (Throwable e) {
            // A failure anywhere in the check falls through to allowing startup.
            Logger2.e("PddReport.CrashManager", "isAllowInit throw:" + e);
        }
        return true;
    }

    private static class SingletonHolder {
        static final CrashChecker instance = new CrashChecker();
    }

    /**
     * Example: "com.app:push" gives "BC_CMTCrash-push". A name without a colon, a null name or one
     * that splits into more than two parts gives "BC_CMTCrash-main".
     */
    private String getProcessTag() {
        String processTag = null;
        String procName = ProcessNameUtil.currentProcessName();
        if (procName != null) {
            String[] split = SafeCollections.split(procName, ":");
            if (split.length == 2) {
                processTag = "-" + split[1];
            }
        }
        if (processTag == null) {
            processTag = "-main";
        }

        return "BC_CMTCrash" + processTag;
    }

    /**
     * The payload holds the limit and the first listed exception's info.
     */
    private void reportCrashLimit(int limit, String exceptionInfo) {
        HashMap<String, String> map = new HashMap<>();
        SafeCollections.put((Map) map, "cmtCrashCount", (Object) String.valueOf(limit));
        SafeCollections.put((Map) map, "exceptionInfo", (Object) exceptionInfo);
        EventTracker.builder()
                .module(30200)
                .errorCode(-6)
                .errorMsg("init crash reach limit, downgrade")
                .payload(map)
                .track();
    }
}
