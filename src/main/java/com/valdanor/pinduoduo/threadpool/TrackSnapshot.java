/*
 * Returned by endTrackTasks; stores the given map of per-ThreadBiz track lists and a done flag.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.List;
import java.util.Map;

public class TrackSnapshot {
    public final Map<ThreadBiz, List<Object>> tracks;
    public boolean done;
    TrackSnapshot(Map<ThreadBiz, List<Object>> map, boolean done) {
        this.tracks = map;
        this.done = done;
    }
}
