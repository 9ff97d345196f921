package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Debug;

/**
 * Snapshot of the Java and native heaps of this process.
 */
public class HeapUtil {

    public static class HeapInfo {
        public long javaMax;
        public long javaTotal;
        public long javaFree;
        public long nativeSize;
        public long nativeAllocated;
        public long nativeFree;

        @Override
        public String toString() {
            return "Heap Info:\n"
                    + "java max: " + DeviceUtil2.formatSize(javaMax)
                    + ", total: " + DeviceUtil2.formatSize(javaTotal)
                    + ", free: " + DeviceUtil2.formatSize(javaFree)
                    + ", used: " + DeviceUtil2.formatSize(javaTotal - javaFree) + "\n"
                    + "native size: " + DeviceUtil2.formatSize(nativeSize)
                    + ", allocated: " + DeviceUtil2.formatSize(nativeAllocated)
                    + ", free: " + DeviceUtil2.formatSize(nativeFree);
        }
    }

    public static HeapInfo getHeapInfo() {
        Runtime runtime = Runtime.getRuntime();
        HeapInfo info = new HeapInfo();
        info.javaMax = runtime.maxMemory();
        info.javaTotal = runtime.totalMemory();
        info.javaFree = runtime.freeMemory();
        info.nativeSize = Debug.getNativeHeapSize();
        info.nativeAllocated = Debug.getNativeHeapAllocatedSize();
        info.nativeFree = Debug.getNativeHeapFreeSize();
        return info;
    }
}
