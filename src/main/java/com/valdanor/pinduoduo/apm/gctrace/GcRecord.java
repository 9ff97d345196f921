/*
 * Holds one GC-trace snapshot stamped with the wall-clock time given at construction. Heap info
 * and runtime-memory info are optional and set afterwards. toString renders whatever is present as
 * multi-line text.
 */
package com.valdanor.pinduoduo.apm.gctrace;

import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.HeapUtil;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtil;

public class GcRecord {

    private long time;
    private HeapUtil.HeapInfo heapInfo;
    private MemoryUtil.RuntimeMemoryInfo memoryInfo;

    public GcRecord(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("time: ").append(DeviceUtil2.formatTime(getTime())).append("\n");

        // Either info stays null when the record was built without it, so each section is printed
        // only if set.
        if (heapInfo != null) {
            builder.append(heapInfo).append("\n");
        }

        if (memoryInfo != null) {
            builder.append("Runtime Memory Info:\n");
            builder.append(memoryInfo);
        }

        return builder.toString();
    }

    public long getTime() {
        return time;
    }

    public void setHeapInfo(HeapUtil.HeapInfo heapInfo) {
        this.heapInfo = heapInfo;
    }

    public void setMemoryInfo(MemoryUtil.RuntimeMemoryInfo memoryInfo) {
        this.memoryInfo = memoryInfo;
    }
}
