/*
 * Turns each report call into one debug log line under its tag, holding the event name and all
 * four data maps; nothing is sent anywhere else.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.VitaManager;

import java.util.Map;

/**
 * 数据上报的实现，只把上报内容打印到日志
 */
public class LoggingVitaReporter implements VitaManager.IVitaReporter {
    private static final String TAG = "vita.DummyVitaReporter";

    @Override
    public void onReport(String eventName, Map<String, String> tagsMap, Map<String, String> strDataMap, Map<String, Float> floatDataMap, Map<String, Long> longDataMap) {
        Logger2.debug(TAG,"onReport, eventName: %s, tagsMap: %s, strDataMap: %s, floatDataMap: %s, longDataMap: %s",eventName,tagsMap,strDataMap,floatDataMap,longDataMap);
    }
}
