package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A request sent through a PnetClient, kept by TaskManager until its last callback.
 */
public class PnetTask {
    final int taskId;
    final StRequest request;
    final TaskCallback callback;
    /**
     * Profile tasks get the response as soon as its headers arrive and the body as a stream.
     */
    final boolean profileTask;
    PnetSource pnetSource;
    int statusCode;
    HashMap<String, ArrayList<String>> headers;
    String httpVersion;

    PnetTask(int taskId, StRequest request, TaskCallback callback) {
        this.taskId = taskId;
        this.request = request;
        this.callback = callback;
        this.profileTask = callback instanceof ProfileTaskCallback;
    }
}
