/*
 * Holds the summary of one jank event passed to each CatonReporter. The device id is looked up
 * when the record is built.
 */
package com.valdanor.pinduoduo.apm.caton;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;

public class CatonRecord {
    private String deviceId = String.valueOf(DeviceUtil3.getDeviceId(ApmContext.getInstance().getApplication()));

    private String pageUrl;

    private long timestamp;

    private long costTime;

    private String className;

    public CatonRecord(String pageUrl, String className, long costTime,  long timestamp) {
        this.pageUrl = pageUrl;
        this.timestamp = timestamp;
        this.costTime = costTime;
        this.className = className;
    }

}
