/*
 * Times one JSON parse and sends tracking events for it. start() records wall, process CPU and
 * thread CPU start times and sends a "start" event. success() or failed() then sends the three
 * elapsed times with a "success" or "failed" stage. Every event goes through report(), which adds
 * the method, parser and class name under a fixed report id. One instance serves one parse, and
 * start() must run first or the deltas are measured from zero.
 */
package com.valdanor.mobile.pddjson;

import android.os.SystemClock;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;

import java.util.HashMap;
import java.util.Map;

public class PddJsonReporter {
  private long startTime;
  private long cpuStartTime;
  /**
   * Thread CPU time counts only the calling thread, so success() or failed() must run on the
   * thread that called start() for threadCostTime to mean anything.
   */
  private long threadStartTime;

  private String method;
  private String parser;
  private String className;

  public void start(String method, String className) {
    this.method = method;
    startTime = System.currentTimeMillis();
    cpuStartTime = android.os.Process.getElapsedCpuTime();
    threadStartTime = SystemClock.currentThreadTimeMillis();

    this.className = className;

    Map<String, String> tags = new HashMap<>();
    SafeCollections.put(tags, "stage", "start");
    report(tags,null, null);
  }

  public void success() {
    // parser stays null until this point, so the start event carries a null parser tag.
    parser = "pddjson";

    Map<String, Long> longs = new HashMap<>();
    // Example: start() at 1000 ms and success() at 1012 ms gives costTime 12; cpuCostTime is the
    // process CPU time in ms spent between the two calls.
    SafeCollections.put(longs, "costTime", System.currentTimeMillis() - startTime);
    SafeCollections.put(longs, "cpuCostTime", android.os.Process.getElapsedCpuTime() - cpuStartTime);
    SafeCollections.put(longs, "threadCostTime", SystemClock.currentThreadTimeMillis() - threadStartTime);

    Map<String, String> tags = new HashMap<>();
    SafeCollections.put(tags, "stage", "success");

    report(tags, longs, null);
  }

  public void failed(Exception e) {
    // Besides the event, the exception goes to CrashReporter; for a missing parser it is the
    // synthetic exception built in PddJson.
    parser = "gson";

    Map<String, Long> longs = new HashMap<>();
    SafeCollections.put(longs, "costTime", System.currentTimeMillis() - startTime);
    SafeCollections.put(longs, "cpuCostTime", android.os.Process.getElapsedCpuTime() - cpuStartTime);
    SafeCollections.put(longs, "threadCostTime", SystemClock.currentThreadTimeMillis() - threadStartTime);

    Map<String, String> tags = new HashMap<>();
    SafeCollections.put(tags, "stage", "failed");

    Map<String, String> strings = new HashMap<>();
    SafeCollections.put(strings, "failed_msg", SafeCollections.getMessage(e));

    report(tags, longs, strings);

    CrashReporter.getInstance().reportException(e);
  }

  private void report(Map<String, String> tags,
                       Map<String, Long> longs,
                       Map<String, String> strings) {
    // start() and success() pass no strings and start() passes no longs, so a missing map is
    // created here before the common fields are added; longs may stay null.
    if( tags == null) {
      tags = new HashMap<>();
    }

    SafeCollections.put(tags, "method", method);
    SafeCollections.put(tags, "parser", parser);

    if(strings == null) {
      strings = new HashMap<>();
    }

    SafeCollections.put(strings, "clazz", className);

    CustomReportParams customReportParams = new CustomReportParams.Builder()
        .setId(91624L)
        .setTags(tags)
        .setExtras(strings)
        .setLongFields(longs)
        .build();

    EventTracker.getInstance().report(customReportParams);
  }
}
