/*
 * Defines the base contract for network adapters. Subclasses must supply URL validation and
 * event-listener registration, while the non-GET check, the per-request timeout config and the
 * allowed-host lookup come with defaults that subclasses may override.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.util.Pair;

import com.valdanor.basiccomponent.pnet.PnetClient;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;

import okhttp3.Request;

public abstract class BaseNetAdapter {

    private static volatile PnetClient cachedPnetClient;
    private static final Object lock = new Object();

    public abstract Pair<Boolean, String> validateUrl(String url);
    public abstract void setEventListener(NetEventListener listener);
    /**
     * A null request is treated like GET and returns false. Any other method string, such as
     * "POST", returns true.
     */
    public boolean isNonGetRequest(Request request) {
        if (request == null) {
            return false;
        }
        String method = request.method();
        return !(SafeCollections.isEqual("GET", method));
    }

    public RequestConfig createConfig() {
        return new RequestConfig();
    }

    public ArrayList<String> getAllowedHosts(String hostName) {
        return null;
    }

    public static class RequestConfig {
        public int timeoutMs = 30000;
        public int firstByteTimeoutMs = -1;
        public int backupTimeoutMs = -1;
    }
}
