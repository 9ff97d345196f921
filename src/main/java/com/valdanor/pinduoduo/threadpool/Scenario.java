/*
 * Scenario keys for beginTrackTasks, stopTracks and endTrackTasks.
 */
package com.valdanor.pinduoduo.threadpool;

public enum Scenario {
    Scenerio_Startup,
    Scenerio_Power,
    Scenerio_Global,
    Scenerio_Concurrency,
}
