/*
 * Bridges callbacks from the native networking core into Java. Most private static methods here
 * are entry points reached through JNI, as their "jni callback" log lines show. Each one checks or
 * converts its native-shaped arguments and forwards them to the one ICallBack registered through
 * setCallBack. When no receiver is set, a method logs and returns a fixed default such as 0,
 * false, null, an empty string or a placeholder map; in every method except SendHttpRequest, an
 * Exception is caught and logged, and most of them also pass it to reportError. Delimited strings
 * for HTTP headers, connection endpoints and error-log pairs are split here into maps or
 * LongLinkInfo objects. Task-profile types 101 to 107, HTTP requests and timestamp gaps bypass
 * ICallBack and go to the Nova delegate or to delegates from Titan.getAppDelegate().
 */
package com.valdanor.basiccomponent.titan.jni;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class C2Java {
    private static final String TAG = "Titan.C2Java";
    /**
     * The single receiver for every forwarded callback. It stays null until setCallBack runs, and
     * setting it back to null makes each forwarding method return its default. Most methods copy
     * it into a local first, so the null check and the call use the same reference even if
     * setCallBack runs in between.
     */
    private static ICallBack callBack;

    /**
     * Replaces any previous receiver outright; there is only ever one, not a list of listeners.
     */
    public static void setCallBack(ICallBack cb) {
        callBack = cb;
    }

    /**
     * Only writes the map to the error log. Every caller puts the failing method's name under
     * "c2java" and the exception text under "exeption", with the key spelled exactly that way.
     */
    private static void reportError(Map<String, String> dataMap) {
        Logger.e(TAG, "dataMap:%s", dataMap == null ? "null" : dataMap.toString());
    }

    /**
     * Copies the error and the response into fresh objects before calling the receiver. Returns
     * the receiver's int, or 0 when no receiver is set or an Exception occurs.
     */
    private static int OnTitanTaskEnd(long taskId, TitanError error, TitanUriResponse res) {
        try {
            if (callBack == null) {
                Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but callback is null", taskId);
                return 0;
            }
            TitanError titanError = null;
            TitanUriResponse titanUriResponse = null;

            if (error != null) {
                titanError = new TitanError(error.errorType, error.errorCode, error.errorMsg, error.hasSend, error.sendState);
            }
            // A response is passed on only when its status code is positive. For example, a
            // statusCode of 0 or -1 gives the receiver a null response even though res itself is
            // non-null, while the error is still copied.
            if (res != null && res.statusCode > 0) {
                titanUriResponse = new TitanUriResponse();
                titanUriResponse.statusCode = res.statusCode;
                if (res.body != null) {
                    // The body is copied into a new array of the same length, so the receiver
                    // holds its own bytes, not the array handed in by the native side.
                    titanUriResponse.body = new byte[res.body.length];
                    System.arraycopy(res.body, 0, titanUriResponse.body, 0, res.body.length);
                }
                if (res.headers != null) {
                    // Headers are likewise copied into a new HashMap. A null body or a null header
                    // map stays null in the copy.
                    titanUriResponse.headers = new HashMap<>(res.headers);
                }
            }
            return callBack.OnTitanTaskEnd(taskId, titanError, titanUriResponse);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanTaskEnd e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnTitanTaskEnd");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return 0;
        }
    }

    /**
     * Returns the receiver's answer. It returns false when no receiver is set, when the JSON is
     * null or empty, when conversion yields null, or when an Exception occurs.
     */
    private static boolean OnTitanPush(String host, String jsonStr) {
        try {
            Logger.i(TAG, "OnTitanPush host:%s jsonStr:%s", host, jsonStr);
            if (callBack == null) {
                Logger.e(TAG, "OnTitanPush but callback is null, jsonStr:%s", jsonStr);
                return false;
            }
            if (TextUtils.isEmpty(jsonStr)) {
                Logger.e(TAG, "OnTitanPush but jsonStr is empty");
                return false;
            }

            // TitanUtil turns the serialized push into a map from an Integer key to
            // TitanPushBizList. A null result is treated as malformed input, and the push is
            // refused before the receiver sees it.
            HashMap<Integer, TitanPushBizList> pushResp = TitanUtil.convertJniSerializePushToPushResp(jsonStr);
            if (pushResp == null) {
                Logger.e(TAG, "OnTitanPush convert pushResp error, jsonStr:%s", jsonStr);
                return false;
            }
            return callBack.OnTitanPush(host, pushResp);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanPush e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnTitanPush");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return false;
        }
    }

    /**
     * Returns null both when no receiver is set and when the receiver throws. Unlike most methods
     * here, the failure is only logged and not passed to reportError.
     */
    private static TitanAppInfo GetTitanAppInfo() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "GetTitanAppInfo , but callback is null");
                return null;
            }
            return callBack.GetTitanAppInfo();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetTitanAppInfo e:%s", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Routes by type. Types 101 through 107 are task reports handled here; every other type is
     * forwarded to the receiver together with isUrgentReport.
     */
    private static void ReportTitanProfile(final int type, final String reportjsonStr, boolean isUrgentReport) {
        try {
            // For example, type 100 or 108 reaches the receiver. Type 103 takes the else branch,
            // which never needs a receiver, so it is processed even before setCallBack runs.
            if (type != 101 && type != 102 && type != 103 && type != 104 && type != 105 && type != 106 && type != 107) {
                ICallBack callBack = C2Java.callBack;
                if (callBack == null) {
                    Logger.e(TAG, "ReportTitanProfile , but callback is null");
                    return;
                }
                callBack.ReportTitanProfile(type, reportjsonStr, isUrgentReport);
            } else {
                // An empty task report is dropped without a log line. isUrgentReport is not used
                // on this branch.
                if (TextUtils.isEmpty(reportjsonStr)) {
                    return;
                }
                // task report types 101..107 are parsed and sent to nova off the calling thread
                ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // Catching Throwable inside the runnable matters because it runs on a
                        // background thread after ReportTitanProfile has returned, so the outer
                        // catch no longer covers it.
                        try {
                            // The JSON is decoded into TitanTaskReportStructure, and its tags,
                            // fileds and values go to the Nova delegate with the original type. A
                            // null decode result sends nothing.
                            TitanTaskReportStructure taskReportStructure = JSONFormatUtils.fromJson(reportjsonStr, TitanTaskReportStructure.class);
                            if (taskReportStructure != null) {
                                NovaWrapper.getDelegate().ReportNovaProfile(type, taskReportStructure.tags, taskReportStructure.fileds, taskReportStructure.values);
                            }
                        } catch (Throwable e) {
                            Logger.e(TAG, "ReportTitanProfile:json:parse:error:%s", SafeCollections.getMessage(e));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanProfile e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportTitanProfile");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * The JSON is converted by TitanUtil, and whatever that conversion returns reaches the
     * receiver unchanged; nothing here checks it first.
     */
    private static void OnTitanReportPush(String jsonStr) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "OnTitanReportPush , but callback is null");
                return;
            }
            callBack.OnTitanReportPush(TitanUtil.convertJniSerializePushProfileStrToPushProfile(jsonStr));
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanReportPush e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnTitanReportPush");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    private static void OnTitanError(TitanError error) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "OnTitanError , but callback is null");
                return;
            }
            callBack.OnTitanError(error);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanError e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnTitanError");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * A pure pass-through. The receiver's parameter names differ (host arrives as ip, socketType
     * as ipStackType), but the values are forwarded by position.
     */
    private static void ReportTitanSession(String host, int socketType, int netType, int error, String dnsInfo, int totalCost, int connCost) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "ReportTitanSession , but callback is null");
                return;
            }
            callBack.ReportTitanSession(host, socketType, netType, error, dnsInfo, totalCost, connCost);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanSession e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportTitanSession");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Performs an HTTP request for native code through the app's HTTP delegate and reports the
     * result back through TitanLogic.onHttpResponse, keyed by id. There is no surrounding try
     * here, so an Exception thrown while preparing or sending the request propagates to the
     * caller.
     */
    private static void SendHttpRequest(final long id, String method, final String url, String headersStr, final byte[] body) {
        Logger.i(TAG, "SendHttpRequest id:%d, url:%s", id, url);
        // Each early return, here for an empty url or method and below for an unsupported method,
        // ends the call without any onHttpResponse for that id. An empty method is not replaced
        // with POST; the request is simply dropped.
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "SendHttpRequest but url is emtpy");
            return;
        }
        if (TextUtils.isEmpty(method)) {
            Logger.e(TAG, "SendHttpRequest but method is emtpy, use post");
            return;
        }

        // headers arrive as "key::::value;;;;key::::value"
        Map<String, String> headerMap = new HashMap<>();
        if (!TextUtils.isEmpty(headersStr)) {
            // Splitting on ";;;;" and then on "::::" turns "a::::1;;;;b::::2" into {a=1, b=2}. A
            // piece that does not split into exactly two parts, such as "c", is skipped with a
            // warning, and the rest of the headers are still used.
            String[] headerKVs = SafeCollections.split(headersStr, ";;;;");
            for (String h : headerKVs) {
                String[] kv = SafeCollections.split(h, "::::");
                if (kv == null || kv.length != 2) {
                    Logger.w(TAG, "id:%d, url:%s, header split error, headerStr:%s", id, url, headersStr);
                    continue;
                }
                SafeCollections.put(headerMap, kv[0], kv[1]);
            }
        } else {
            Logger.i(TAG, "headerStr is empty");
        }

        // A POST with no body is only warned about; it is still sent.
        if ((body == null || body.length <= 0) && SafeCollections.equalsIgnoreCase(method, "POST")) {
            Logger.w(TAG, "id:%d, url:%s, POST but no body.", id, url);
        }

        // Uppercasing first lets "post" or "get" pass the check below. Any method other than GET,
        // POST, OPTION or PUT, for example "DELETE", is logged and dropped.
        method = method.toUpperCase();
        if (!SafeCollections.equals(method, "GET") &&
                !SafeCollections.equals(method, "POST") &&
                !SafeCollections.equals(method, "OPTION") &&
                !SafeCollections.equals(method, "PUT")) {
            Logger.e(TAG, "invalid method:%s", method);
            return;
        }

        // The anonymous callback captures id and url, which is why they are final. It uses id to
        // match the answer when calling TitanLogic.onHttpResponse.
        Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest(method, url, headerMap, body, null, new ITitanAppDelegate.IHttpRequestCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, byte[] bytes) {
                Logger.i(TAG, "id:%d, url:%s,satusCode:%d responseHeaders:%s", id, url, statusCode, headers != null ? headers.toString() : null);
                // Response headers are re-encoded in the same delimited form the request headers
                // arrived in, skipping entries whose key or value is empty. For example,
                // {Content-Type=text/plain} becomes "Content-Type::::text/plain;;;;" with a
                // trailing separator, and null headers give an empty string.
                StringBuilder headerBuilder = new StringBuilder();
                if (headers != null) {
                    Set<String> keys = headers.keySet();
                    for (String k : keys) {
                        if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty((CharSequence) SafeCollections.get(headers, k))) {
                            headerBuilder.append(k).append("::::").append(SafeCollections.get(headers, k)).append(";;;;");
                        }
                    }
                } else {
                    Logger.e(TAG, "onResponse  headers is null");
                }
                try {
                    TitanLogic.onHttpResponse(id, statusCode, headerBuilder.toString(), bytes);
                } catch (UnsatisfiedLinkError e1) {
                    Logger.w(TAG, "id:%d, url:%s, onResponse e:%s", id, url, Log.getStackTraceString(e1));
                } catch (Exception e) {
                    Logger.w(TAG, "id:%d, url:%s, onResponse e:%s, tid:%d", id, url, Log.getStackTraceString(e), Thread.currentThread().getId());
                    // report an error status to the native layer
                    TitanLogic.onHttpResponse(id, -2, null, null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Logger.e(TAG, "id:%d ,url:%s", id, url);
                // A transport failure is reported with status -1, which keeps it distinct from the
                // -2 used when delivering a received response fails.
                TitanLogic.onHttpResponse(id, -1, null, null);
            }
        });
    }

    /**
     * Builds a LongLinkInfo from connInfo and forwards it. The info is sent even when parsing
     * fails, with its fields left at their defaults.
     */
    private static void ReportConnectStatus(String host, int appStatus, int status, String connInfo) {
        try {
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            // connInfo is "localIP:localPort;remoteIP:remotePort"
            LongLinkInfo longLinkInfo = new LongLinkInfo();
            String[] strIPPortArray = connInfo.split(";");
            if (strIPPortArray.length == 2) {
                String[] localArray = strIPPortArray[0].split(":");
                String[] remoteArray = strIPPortArray[1].split(":");

                if (localArray.length == 2 && remoteArray.length == 2) {
                    longLinkInfo.localIP = localArray[0];
                    longLinkInfo.localPort = localArray[1];
                    longLinkInfo.remoteIP = remoteArray[0];
                    longLinkInfo.remotePort = remoteArray[1];
                }
            }
            callBack.ReportConnectStatus(host, appStatus, status, longLinkInfo);
        } catch (Exception e) {
            Logger.e(TAG, "e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportConnectStatus");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Uses the same connInfo parsing as ReportConnectStatus, plus the task id, so a change to that
     * format has to be made in both methods.
     */
    private static void ReportChannelState(long taskId, String host, int longlinkStatus, String connInfo) {
        try {
            Logger.i(TAG, "C2Java ReportChannelState:%d, host:%s, longlinkStatus:%d", taskId, host, longlinkStatus);
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            LongLinkInfo longLinkInfo = new LongLinkInfo();
            String[] strIPPortArray = connInfo.split(";");
            if (strIPPortArray.length == 2) {
                String[] localArray = strIPPortArray[0].split(":");
                String[] remoteArray = strIPPortArray[1].split(":");

                if (localArray.length == 2 && remoteArray.length == 2) {
                    longLinkInfo.localIP = localArray[0];
                    longLinkInfo.localPort = localArray[1];
                    longLinkInfo.remoteIP = remoteArray[0];
                    longLinkInfo.remotePort = remoteArray[1];
                }
            }
            callBack.ReportChannelState(taskId, host, longlinkStatus, longLinkInfo);
        } catch (Exception e) {
            Logger.e(TAG, "e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportChannelState");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Arguments are forwarded by position, so addr, costTime and hasSend arrive in the receiver's
     * parameters named netStats, recvBytes and isRetry.
     */
    private static void ReportTitanTask(String host, boolean isSuccess, String taskName, String addr, long costTime, boolean hasSend) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.ReportTitanTask(host, isSuccess, taskName, addr, costTime, hasSend);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportTitanTask");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    private static void OnCommonScheduleInfo(String jsonAllTaskInfo) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.OnCommonScheduleInfo(jsonAllTaskInfo);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnCommonScheduleInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnCommonScheduleInfo");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);

        }
    }

    /**
     * Returns false both when nothing is registered and when the receiver throws, so those cases
     * look the same as a refusal.
     */
    private static boolean OnMulticastData(String jsonData) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return false;
            }
            return callBack.OnMulticastData(jsonData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnMulticastData e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnMulticastData");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return false;
        }
    }

    private static void OnRefreshMulticastGroupList() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.OnRefreshMulticastGroupList();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnRefreshMulticastGroupList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnRefreshMulticastGroupList");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Returns null both without a receiver and on failure.
     */
    private static TitanDowngradeConfig GetDowngradeConfig() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return null;
            }
            return callBack.GetDowngradeConfig();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetDowngradeConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "GetDowngradeConfig");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return null;
        }
    }

    /**
     * The defaults differ by cause: null when no receiver is set, and an empty map when the
     * receiver throws.
     */
    private static HashMap<String, String> GetCustomHeaders() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return null;
            }
            return callBack.GetCustomHeaders();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetCustomHeaders e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "GetCustomHeaders");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return new HashMap<>();
        }
    }

    private static void OnExtensionInfo(int cmdId, String jsonData) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.OnExtensionInfo(cmdId, jsonData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnExtensionInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnExtensionInfo");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    private static void DoMulticastSync(String groupId, String url, byte[] syncData) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.DoMulticastSync(groupId, url, syncData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback DoMulticastSync e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "DoMulticastSync");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    private static boolean OnTitanReportMulticast(String jsonData) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return false;
            }
            return callBack.OnTitanReportMulticast(jsonData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanReportMulticast e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "OnTitanReportMulticast");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return false;
        }
    }

    private static void ReportTask(String jsonData) {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.ReportTask(jsonData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportTask");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Both fallback paths return an empty string rather than null. The receiver's own result is
     * passed through unchanged.
     */
    private static String GetAppFilePath() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return "";
            }
            return callBack.GetAppFilePath();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "GetAppFilePath");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
            return "";
        }
    }

    private static void PrepareSessionConfig() {
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            callBack.PrepareSessionConfig();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "PrepareSessionConfig");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Parses dataStr into a map and forwards it. A null dataStr throws on split and goes to the
     * catch, so the receiver is not called.
     */
    private static void ReportErrorLog(String dataStr) {
        Logger.i(TAG, "ReportErrorLog, info:" + dataStr);
        try {
            if (callBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            Map<String, String> dataMap = new HashMap<>();
            //是key@value#format
            String[] strArray = dataStr.split("#");
            for (String item : strArray) {
                // For example, "code@12#msg@timeout" gives {code=12, msg=timeout}. An item that
                // does not split into exactly two parts is logged and skipped: "a@b@c", "x", and
                // "a@" (split drops the trailing empty value). A repeated key keeps its last
                // value. An empty dataStr yields one empty item, so an empty map is forwarded.
                String[] vArray = item.split("@");
                if (vArray.length == 2) {
                    dataMap.put(vArray[0], vArray[1]);
                } else {
                    Logger.e(TAG, "error fomat, item:" + item);
                }
            }
            callBack.ReportErrorLog(dataMap);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportErrorLog");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * The fallback paths never return null. Without a receiver, each non-empty key maps to an
     * empty string, so ["a", "", null] gives {a=}. If the receiver throws, the empty map created
     * at the start is returned. The receiver's own result, including null, is returned as it is.
     */
    private static HashMap<String, String> GetPreLinkShardKeyInfo(String[] keyArray) {
        HashMap<String, String> keyMap = new HashMap<>();
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "GetPreLinkShardKeyInfo callback is null!");
                if (keyArray != null) {
                    for (String key : keyArray) {
                        if (!TextUtils.isEmpty(key)) {
                            keyMap.put(key, "");
                        }
                    }
                }
                return keyMap;
            }
            keyMap = callBack.GetPreLinkShardKeyInfo(keyArray);
            Logger.i(TAG, "GetPreLinkShardKeyInfo:%s", keyMap);
            return keyMap;
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "GetPreLinkShardKeyInfo");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
        return keyMap;
    }

    private static void ReportLongLinkIP(int appStatus, int errorType, String ip, int port, int cost) {
        // Logged at verbose level before the try, so the values are recorded even when no receiver
        // is set.
        Logger.v(TAG, "ReportLongLinkIP java, error(%d, %d), ip:%s, port:%d, rtt:%d", appStatus, errorType, ip, port, cost);
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "ReportLongLinkIP callback is null");
                return;
            }
            callBack.ReportLongLinkIP(appStatus, errorType, ip, port, cost);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportLongLinkIP");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    private static void ReportSession(int appStatus, int errorType, String ip, int port, int cost) {
        // Same shape as ReportLongLinkIP: logged first, then forwarded to the receiver's
        // ReportSession.
        Logger.v(TAG, "ReportSession java, error(%d, %d), ip:%s, port:%d, cost:%d", appStatus, errorType, ip, port, cost);
        try {
            ICallBack callBack = C2Java.callBack;
            if (callBack == null) {
                Logger.e(TAG, "ReportSession callback is null");
                return;
            }
            callBack.ReportSession(appStatus, errorType, ip, port, cost);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportSession");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Does not use the registered receiver. It goes straight to the NTP delegate from
     * Titan.getAppDelegate(), so it works regardless of setCallBack, and an Exception from that
     * lookup or call is reported like the others.
     */
    private static void ReportNativeTimestampGap(long nativeTimestampGap, long rtt) {
        Logger.d(TAG, "ReportNativeTimestampGap:gap:%d, netCost:%d", nativeTimestampGap, rtt);
        try {
            Titan.getAppDelegate().getNTPServiceDelegate().reportNativeTimestampGap(nativeTimestampGap, rtt);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            SafeCollections.put(dataMap, "c2java", "ReportNativeTimestampGap");
            SafeCollections.put(dataMap, "exeption", e.toString());
            reportError(dataMap);
        }
    }

    /**
     * Receives nova's profile reports.
     */
    public interface INovaCallback {
        void ReportNovaProfile(int type, String reportJson, boolean novaReally);
    }

    /**
     * Contract for the single receiver set through setCallBack. Implementations get converted Java
     * objects instead of raw native strings for pushes, push profiles, connection info and error
     * logs. An Exception an implementation throws is caught by the matching C2Java method, which
     * then returns its fallback value.
     */
    public interface ICallBack {
        /**
         * Either error or res may be null. res is non-null only when the native status code was
         * positive, and both objects are fresh copies that the implementation may keep.
         */
        int OnTitanTaskEnd(long taskId, TitanError error, TitanUriResponse res);

        /**
         * pushResp is never null here, because C2Java refuses the push before this call when
         * conversion fails.
         */
        boolean OnTitanPush(String host, HashMap<Integer, TitanPushBizList> pushResp);

        boolean OnTitanReportMulticast(String jsonData);

        HashMap<String, String> GetCustomHeaders();

        TitanAppInfo GetTitanAppInfo();

        /**
         * Called only for profile types outside 101 to 107; those types go to the Nova delegate
         * instead.
         */
        void ReportTitanProfile(int type, String reportjsonStr, boolean isUrgentReport);

        void OnTitanError(TitanError error);

        void OnRefreshMulticastGroupList();

        void ReportTitanSession(String ip, int ipStackType, int netType, int error, String dnsInfo, int totalCost, int connCost);

        /**
         * linkInfo is never null, but its fields may be unset when connInfo did not parse.
         */
        void ReportConnectStatus(String ip, int appStatus, int connectStatus, LongLinkInfo linkInfo);

        /**
         * As with ReportConnectStatus, linkInfo is always present but may carry no addresses.
         */
        void ReportChannelState(long taskId, String host, int longlinkStatus, LongLinkInfo linkInfo);

        void ReportTitanTask(String ip, boolean success, String taskName, String netStats, long recvBytes, boolean isRetry);

        TitanDowngradeConfig GetDowngradeConfig();

        void OnTitanReportPush(TitanPushProfile pushP);

        void OnCommonScheduleInfo(String jsonAllTaskInfo);

        boolean OnMulticastData(String jsonData);

        void OnExtensionInfo(int cmdId, String jsonData);

        void DoMulticastSync(String groupId, String url, byte[] syncData);

        void ReportTask(String taskInfo);

        String GetAppFilePath();

        void PrepareSessionConfig();

        /**
         * dataMap holds only the well-formed key@value items and may be empty.
         */
        void ReportErrorLog(Map<String, String> dataMap);

        /**
         * keyArray is passed exactly as the native side supplied it and may be null; C2Java's own
         * fallback treats null as no keys.
         */
        HashMap<String, String> GetPreLinkShardKeyInfo(String[] keyArray);

        void ReportLongLinkIP(int appStatus, int errorType, String ip, int port, int cost);

        void ReportSession(int appStatus, int errorType, String ip, int port, int cost);

    }
}
