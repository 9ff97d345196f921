/*
 * Holds what a response callback receives: the status code, the headers and a BufferedSource over
 * the task's PnetSource. Reading that source can block until more body arrives, and it throws on
 * timeout, on an error or after a close.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;
import java.util.HashMap;

import okio.BufferedSource;

public class TaskResponse {
    private final StRequest request;
    private final int statusCode;
    private final HashMap<String, ArrayList<String>> headers;
    private final BufferedSource source;
    private final String httpVersion;

    public TaskResponse(StRequest request,
                        int statusCode,
                        HashMap<String, ArrayList<String>> headers,
                        BufferedSource source,
                        String httpVersion) {
        this.request = request;
        this.statusCode = statusCode;
        this.headers = headers;
        this.source = source;
        this.httpVersion = httpVersion;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    /**
     * TaskManager wraps the task's PnetSource in a new Okio buffer for each TaskResponse it
     * builds.
     */
    public BufferedSource getSource() {
        return source;
    }
}
