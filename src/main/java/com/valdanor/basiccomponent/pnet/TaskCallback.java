/*
 * Base callback for a send. onError reports a failure with metrics, and shouldRedirect, consulted
 * by TaskManager.onTaskRedirect, allows every redirect unless overridden.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface TaskCallback {
    void onError(long taskId, StError error, StTaskMetricsData taskMetrics);
    default boolean shouldRedirect(long taskId, StRequest myRequest, StResponse response, StRequest newRequest) {
        return true;
    }
}
