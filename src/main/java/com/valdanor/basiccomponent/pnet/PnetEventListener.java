/*
 * Receives status events, per-task header and timing metrics, connection profiles and host
 * connects; PnetListenerHolder supplies an implementation that ignores every call.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;

import java.util.HashMap;

public interface PnetEventListener {
    void onStatus(int status, int level, String module, HashMap<String, String> extras);

    void onTaskMetrics(int taskId, HashMap<String , String> reqHeader , HashMap<String , String> respHeader , HashMap<String, Long> sigList);

    void onConnectProfile(StConnectProfile profile);

    void onHostConnect(String host, String ip, boolean isHttps);
}
