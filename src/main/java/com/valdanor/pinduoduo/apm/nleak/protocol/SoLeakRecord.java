/*
 * Pairs a native library name with its total leak size; toString renders the size through
 * DeviceUtil2.formatSize instead of as a raw number.
 */
package com.valdanor.pinduoduo.apm.nleak.protocol;

import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;

public class SoLeakRecord {

    public String soName;

    public long totalLeak;

    public SoLeakRecord(String soName, long totalLeak) {
        this.soName = soName;
        this.totalLeak = totalLeak;
    }

    @Override
    public String toString() {
        return "SoLeakRecord{" +
                "soName='" + soName + '\'' +
                ", totalLeak=" + DeviceUtil2.formatSize(totalLeak) +
                '}';
    }
}
