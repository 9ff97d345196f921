/*
 * Receives calls from native code and forwards each one to a Java singleton. Task responses, body
 * data, errors, redirects and host resolution go to TaskManager, and status, connect and metrics
 * reports go to the listener held by PnetListenerHolder. Alt-svc entries go to AltSvcCache, and
 * pre-connect results go to PreConnectCallbacks. Every method wraps its work in a catch of
 * Throwable and logs the message, so no Java exception is left for the native caller. Most
 * callbacks run on the calling native thread, but three queue their work on a thread pool and
 * return at once.
 */
package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.PnetListenerHolder;
import com.valdanor.basiccomponent.pnet.TaskManager;
import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.StAltSvc;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;
import com.valdanor.basiccomponent.pnet.jni.struct.StDnsResult;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.basiccomponent.pnet.AltSvcCache;
import com.valdanor.basiccomponent.pnet.NetworkExecutor;
import com.valdanor.basiccomponent.pnet.PreConnectCallbacks;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;

// Callbacks invoked from native code; method names and signatures are looked up by JNI.
class C2Java {

    private static final String TAG = "PnetC2Java";

    /**
     * Hands the response and metrics to TaskManager on the calling native thread. A failure there
     * is only logged, so native code gets no sign that delivery failed.
     */
    static void OnTaskResponse(int taskId, StResponse response, int clientId, StTaskMetricsData data) {
        try {
            TaskManager.getInstance().onTaskResponse(taskId, response, clientId, data);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnTaskResponse:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The body array is passed to TaskManager as the same reference native code supplied, together
     * with the same task and client ids used for the response.
     */
    static void OnTaskResponseData(int taskId, byte[] body, int clientId, StTaskMetricsData data) {
        try {
            TaskManager.getInstance().onTaskResponseData(taskId, body, clientId, data);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnTaskResponseData:%s", SafeCollections.getMessage(e));
        }
    }

    static void OnTaskError(int taskId, StError error, StTaskMetricsData data) {
        try {
            TaskManager.getInstance().onTaskError(taskId, error, data);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnTaskError:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The boolean from TaskManager goes back to native code. If TaskManager throws, true is
     * returned instead, whatever it would have decided.
     */
    static boolean OnTaskRedirect(int taskId, StResponse response, StRequest request) {
        try {
            return TaskManager.getInstance().onTaskRedirect(taskId, response, request);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnTaskRedirect:%s", SafeCollections.getMessage(e));
            return true;
        }
    }

    /**
     * Resolution runs synchronously on the calling native thread, so native code waits for
     * TaskManager.resolveHost. On any Throwable it gets null instead of a result.
     */
    static StDnsResult OnTaskGetHostByName(int taskId, DnsResolver dnsResolver, String host,
                                           int networkType, int ipMode) {
        try {
            return TaskManager.getInstance().resolveHost(taskId, dnsResolver, host, networkType, ipMode);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnGetHostByName:%s", SafeCollections.getMessage(e));
        }
        return null;
    }

    /**
     * A null resolver is ignored without logging. Otherwise Cancel is called with the client id,
     * and any failure is only logged.
     */
    static void OnDnsResolverCancel(DnsResolver dnsResolver, int clientId) {
        if (dnsResolver != null) {
            try {
                dnsResolver.Cancel(clientId);
            } catch (Throwable e) {
                Logger2.error(TAG, "OnDnsResolverCancel:%s", SafeCollections.getMessage(e));
            }
        }
    }

    /**
     * Passes the processor name and log map to the listener's onStatus on the calling thread,
     * using the map reference native code built.
     */
    static void ErrorReport(int clientId, int taskId, String processor, HashMap<String, String> logContent) {
        try {
            PnetListenerHolder.getListener().onStatus(clientId, taskId, processor, logContent);
        } catch (Throwable e) {
            Logger2.error(TAG, "ErrorReport:%s", SafeCollections.getMessage(e));
        }
    }

    static void ConnectReport(StConnectProfile report) {
        try {
            PnetListenerHolder.getListener().onConnectProfile(report);
        } catch (Throwable e) {
            Logger2.error(TAG, "ConnectReport:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The listener call is queued on NetworkExecutor, so the native thread does not wait for it.
     * The catch covers only the submission, and a Throwable thrown later inside onHostConnect
     * surfaces on the executor thread, outside this handler.
     */
    static void OnForceStopHttp3(String host, String from, boolean isWebSocket) {
        try {
            NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetC2Java#OnForceStopHttp3", () -> PnetListenerHolder.getListener().onHostConnect(host, from, isWebSocket));
        } catch (Throwable e) {
            Logger2.error(TAG, "OnForceStopHttp3:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Stores the alt-svc list for the host synchronously, so the cache already holds it when
     * native code continues.
     */
    static void OnSaveAltSvc(String host, ArrayList<StAltSvc> list) {
        try {
            AltSvcCache.getInstance().saveAltSvc(host, list);
        } catch (Throwable e) {
            Logger2.error(TAG, "OnSaveAltSvc:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * The lambda captures the three maps by reference and reads them later on a NetworkExecutor
     * thread. Any change made to them after this call returns is what onTaskMetrics will see.
     */
    static void MetricsReport(int metricsType, HashMap<String, String> tags, HashMap<String, String> fields,
                              HashMap<String, Long> timemarks) {
        try {
            NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetC2Java#MetricsReport", () -> PnetListenerHolder.getListener().onTaskMetrics(metricsType, tags, fields, timemarks));
        } catch (Throwable e) {
            Logger2.error(TAG, "MetricsReport:%s", SafeCollections.getMessage(e));
        }
    }

    /**
     * Queued with ThreadPool's ioTask rather than NetworkExecutor. As with the other queued
     * callbacks, only the submission is inside the try, so errors in onPreConnectFinished are not
     * logged here.
     */
    static void OnPreConnectFinished(int taskId, int error, int socketHandle) {
        try {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "PnetC2Java#OnPreConnectFinished", () -> PreConnectCallbacks.getInstance().onPreConnectFinished(taskId, error, socketHandle));
        } catch (Throwable e) {
            Logger2.error(TAG, "OnPreConnectFinished:%s", SafeCollections.getMessage(e));
        }
    }
}
