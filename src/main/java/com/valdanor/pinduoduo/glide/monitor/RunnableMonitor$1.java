/*
 * When run, logs one line describing image work still held by a RunnableMonitor: disk and source
 * counts with their load ids, plus the count of ids that have no record, or "is empty" when all
 * three are zero. `monitor` must be set before run, since it is dereferenced without a check.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

class RunnableMonitor$1 implements com.valdanor.pinduoduo.threadpool.NoLogRunnable {
    private static final String TAG = "Image.RunnableMonitor";

    RunnableMonitor monitor;

    @Override
    public void run() {
            // Sizes are read once up front, but the maps may change before formatLoadIds walks
            // them, so a listed id count can differ from the size shown.
            int diskSize = SafeCollections.size(monitor.diskRunnableMap);
            int sourceSize = SafeCollections.size(monitor.sourceRunnableMap);
            int dynamicSize = SafeCollections.size(monitor.dynamicRunnableIds);
            String log = "go to back running info";
            if (diskSize > 0 || sourceSize > 0 || dynamicSize > 0) {
                if (diskSize > 0) {
                    log = log + ", diskSize: " + diskSize + ", loadId list:" + monitor.formatLoadIds(monitor.diskRunnableMap);
                }
                if (sourceSize > 0) {
                    log = log + ", sourceSize: " + sourceSize + ", loadId list:" + monitor.formatLoadIds(monitor.sourceRunnableMap);
                }
                if (dynamicSize > 0) {
                    log = log + ", dynamicSize: " + dynamicSize;
                }
            } else {
                log = log + " is empty";
            }
            Logger.i(TAG, log);
    }
}
