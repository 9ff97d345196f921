/*
 * Lazily creates one singleton that holds the report blacklist. The list is parsed from the config
 * key "aop_defensor.report_black_list" when the singleton is built and reloaded whenever that key
 * changes. isIntercepted returns true at the first rule whose isMatch accepts the report.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportInterceptor {

    private static volatile ReportInterceptor instance;
    /**
     * The list is replaced as a whole on reload rather than edited, so a loop already running
     * keeps iterating the old list.
     */
    private List<AopCrashEntity> blackList = new ArrayList<>();

    private ReportInterceptor() {
        loadBlackList();
        CrashDefensorHandler.getService().registerConfigListener(
                "aop_defensor.report_black_list",
                this::onBlackListChanged);
    }

    private void onBlackListChanged(String key, String value) {
        loadBlackList();
    }

    private void loadBlackList() {
        String content = CrashDefensorHandler.getService().getString("aop_defensor.report_black_list", "");
        blackList = JSONFormatUtils.fromJson2List(content, AopCrashEntity.class);
    }

    public boolean isIntercepted(int type, String message, Throwable throwable) {
        for (AopCrashEntity entity : blackList) {
            if (entity.isMatch(type, message, throwable)) {
                Logger2.info("Aop.ReportInterceptor", "crashType %s, errorMessage %s is intercept report", type, message);
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking on the volatile field builds a single instance even when first calls
     * happen at the same time.
     */
    public static ReportInterceptor getInstance() {
        if (instance == null) {
            synchronized (ReportInterceptor.class) {
                if (instance == null) {
                    instance = new ReportInterceptor();
                }
            }
        }
        return instance;
    }
}
