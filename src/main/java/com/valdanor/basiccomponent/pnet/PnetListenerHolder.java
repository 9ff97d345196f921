/*
 * Holds a process-wide PnetEventListener and an enabled flag, read through static getters. The
 * listener starts as a no-op default and the flag starts false.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;

import java.util.HashMap;

public class PnetListenerHolder {
    /**
     * Every method has an empty body, so events delivered to it are dropped.
     */
    public static PnetEventListener defaultListener = new PnetEventListener() {
        @Override
        public void onStatus(int status, int level, String module, HashMap<String, String> extras) {

        }

        @Override
        public void onTaskMetrics(int taskId, HashMap<String , String> reqHeader , HashMap<String , String> respHeader ,  HashMap<String, Long> sigList ) {

        }

        @Override
        public void onConnectProfile(StConnectProfile profile) {

        }

        @Override
        public void onHostConnect(String host, String ip, boolean isHttps) {

        }
    };

    private static PnetEventListener listener = defaultListener;

    private static boolean enabled = false;

    private static int level = -1;

    private static volatile boolean ready = false;

    /**
     * Returns defaultListener until the listener field is reassigned.
     */
    public static PnetEventListener getListener() {
        return listener;
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
