/*
 * Receives per-callback trace start and end names, plus per-event elapsed timing, from the
 * lifecycle dispatcher.
 */
package com.valdanor.pinduoduo.activity_lifecycle;

import android.app.Activity;

public interface ActivityTraceListener {

    void recordTiming(Activity activity, String method, long start,long end);

    void onTraceStart(String traceName);

    void onTraceEnd(String traceName);

}
