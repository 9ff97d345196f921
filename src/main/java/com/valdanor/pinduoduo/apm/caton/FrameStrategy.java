/*
 * Frame and activity-lifecycle hooks a recorder forwards; attach is optional and does nothing by
 * default.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;

interface FrameStrategy {
    default void attach(FrameRecorder2 recorder) {}
    void onFrame(long frameTimeNanos);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
}
