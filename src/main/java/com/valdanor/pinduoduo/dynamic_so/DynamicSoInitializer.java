/*
 * Sets up dynamic library support and answers lookups from the build-info map. init fills
 * SoBuildInfoMap and registers a PddSoLoader observer that forwards each load report to
 * SoMonitorReporter; the two getters read the same map by library name.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.melvetor.android.common.build.SoBuildInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

public class DynamicSoInitializer {

    private static final String TAG = "Pdd.DynamicSoInit";

    public static void init() {
        Logger2.info(TAG, "init");
        SoBuildInfoMap.init();
        PddSoLoader.registerObserver(new PddSoLoader.SoLoadObserver() {
            @Override
            public void onSoLoadInfo(ReportEvent info) {
                // An Exception from reporting is logged with the library name rather than thrown
                // back into the loader's notification.
                try {
                    SoMonitorReporter.report(info);
                } catch (Exception e) {
                    Logger2.error(TAG, "onSoReport err soName:" + info.getSoName(), e);
                }
            }

            @Override
            public void onSoLoadResult(String soName, boolean successful) {
            }
        });
    }


    /**
     * 返回so的uniqueName，未找到时返回null
     */
    public static String getUniqueName(String soName) {
        // A missing name yields null here and 0 from getSoBuildType, so callers must treat those
        // values as not found.
        SoBuildInfo buildInfo = SafeCollections.get(SoBuildInfoMap.getInfoByName(), soName);
        return buildInfo != null ? buildInfo.uniqueName : null;
    }

    /**
     * so构建类型，未找到时返回0
     */
    public static int getSoBuildType(String soName) {
        SoBuildInfo buildInfo = SafeCollections.get(SoBuildInfoMap.getInfoByName(), soName);
        return buildInfo != null ? buildInfo.soBuildType : 0;
    }

}
