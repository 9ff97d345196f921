/*
 * Reads flow-control and A/B switches through AbTestManager and picks the second argument per key:
 * keys listed in the matching set pass true, and all other keys pass false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import com.valdanor.core.abtest.AbTestManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AbTestFlags {

    private static Set<String> waitGlDestroyKeys = new HashSet<>(Arrays.asList(
            "ab_wait_gl_thread_destroy_6650"
    ));

    private static Set<String> ignoreShortRecordErrorKeys = new HashSet<>(Arrays.asList(
            "ab_ignore_short_time_record_error_67300"
    ));

    private static Set<String> notifyLiveKeys = new HashSet<>(Arrays.asList(
            "ab_enable_notify_live_68900"
    ));

    /**
     * Only keys in waitGlDestroyKeys pass true, so "ab_wait_gl_thread_destroy_6650" calls
     * isFlowControl(key, true) and any other key calls it with false.
     */
    public static boolean isFlowControlEnabled(String key) {
        if (waitGlDestroyKeys.contains(key)) {
            return AbTestManager.getAbTest().isFlowControl(key, true);
        } else {
            return AbTestManager.getAbTest().isFlowControl(key, false);
        }
    }

    /**
     * Same pattern with notifyLiveKeys and AbTestManager.getBoolean; a null key is not in the set,
     * so it passes false.
     */
    public static boolean isAbTestEnabled(String key) {
        if (notifyLiveKeys.contains(key)) {
            return AbTestManager.getBoolean(key, true);
        } else {
            return AbTestManager.getBoolean(key, false);
        }
    }
}
