/*
 * Streaming callback: onResponse arrives before the body is complete, and onDataComplete follows
 * at the end.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface ProfileTaskCallback extends TaskCallback {
    void onResponse(long taskId, TaskResponse taskResponse, StTaskMetricsData taskMetrics);

    void onDataComplete(long taskId, StTaskMetricsData taskMetricsData);
}
