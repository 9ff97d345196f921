/*
 * Callback for plain tasks, which get one onResponse once the whole body is buffered.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface TaskResponseCallback extends TaskCallback {
    void onResponse(long taskId, TaskResponse taskResponse, StTaskMetricsData taskMetrics);
}
