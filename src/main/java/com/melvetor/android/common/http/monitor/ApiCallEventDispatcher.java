/*
 * Collects timing, size, header and status data for each OkHttp call and hands the finished record
 * to registered listeners. Each public onTask method captures its arguments on the calling thread
 * and posts the work to workHandler. Model updates and listener-set changes therefore run one at a
 * time, in post order, on that handler's looper thread. onTaskStart creates a record under a task
 * id; the connect, header and response callbacks look that record up and fill it in; onTaskEnd
 * removes it, works out success and calls onTaskReport on each listener. Callbacks that run before
 * the start or after the end find no record and only log a warning, while response-body updates
 * skip the map and go straight to listeners.
 */
package com.melvetor.android.common.http.monitor;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.http.call.tag.CallTag;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Headers;

public class ApiCallEventDispatcher {

    private static final String TAG = "ApiCallEventDispatcher";
    /**
     * Every Runnable posted here runs on this handler's single looper thread, one after another,
     * which is what keeps the plain HashSet and the ApiCallModel fields consistent.
     */
    private Handler workHandler = com.valdanor.pinduoduo.basekit.thread.handler.HandlerFactory.newWorkHandler("ApiCallEventDispatcher-worker");
    /**
     * Read and written only inside Runnables posted to workHandler, so iteration in the notify
     * methods never overlaps an add or remove.
     */
    private HashSet<ApiCallEventDispatcher.Listener> listenersSet = new HashSet<>();
    /**
     * Holds one in-flight record per task id, from onTaskStart until onTaskEnd removes it;
     * isLongLinkCallByTaskID reads it from the caller's thread, so its answer depends on which
     * posted put or remove has already run.
     */
    private ConcurrentHashMap<String, ApiCallModel> modelMaps = new ConcurrentHashMap<>();

    /**
     * The holder class is loaded on the first call, so the instance and its worker handler are
     * created lazily, once.
     */
    public static ApiCallEventDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public interface Listener {
        void onTaskReport(String taskId, ApiCallModel model);

        void onTaskUpdateResponseModel(String taskId, String responsecContent, Headers respHeaders);
    }

    private static class SingletonHolder {
        private static final ApiCallEventDispatcher INSTANCE = new ApiCallEventDispatcher();
    }

    private ApiCallEventDispatcher() {

    }

    /**
     * Runs on the worker thread from onTaskEnd and passes the same model object to every non-null
     * listener in set order.
     */
    private void notifyAllListener(String taskId, ApiCallModel networkModel) {
        PLog.d(TAG, "channel:%s, code:%d, succ:%s, url:%s, taskId:%s, listenersSet.size:%d",
                networkModel.channelType, networkModel.code, networkModel.isSuccessful, networkModel.url, taskId, listenersSet.size());
        for (Listener listener : listenersSet) {
            if (listener != null) {
                listener.onTaskReport(taskId, networkModel);
            }
        }
    }

    /**
     * An empty task id suppresses delivery entirely, though the debug line is still logged.
     */
    private void notifyAllListenerUpdateResponseModel(String taskId, String responseContent, Headers respHeaders) {
        PLog.d(TAG, "notifyAllListenerUpdateResponseModel taskId:%s, listenersSet.size:%d",
                taskId, listenersSet.size());

        if (!TextUtils.isEmpty(taskId)) {
            for (Listener listener : listenersSet) {
                if (listener != null) {
                    listener.onTaskUpdateResponseModel(taskId, responseContent, respHeaders);
                }
            }
        }
    }

    /**
     * With a CallTag the id is the hash of its raw tag, otherwise the hash of the request tag
     * itself; for example a raw tag whose hashCode is 42 yields "42", and a null call yields the
     * fixed fallback string.
     */
    public static String getTaskId(Call call) {
        if (call == null) {
            return "emptyTaskId";
        }
        Object tag = call.request().tag();
        CallTag callTag = null;
        if (tag instanceof CallTag) {
            callTag = (CallTag) tag;
        }
        return callTag == null ? String.valueOf(tag.hashCode()) : String.valueOf(callTag.getRawTag().hashCode());
    }

    /**
     * Same derivation as getTaskId but from the tag object directly, so passing a request's tag
     * here gives the same id that getTaskId gives for that call.
     */
    public static String getTaskIdfromTag(Object tag){
        if(tag == null){
            return "empytTaskId";
        }
        CallTag callTag = null;
        if(tag instanceof  CallTag){
            callTag = (CallTag)tag;
        }
        return callTag == null ? String.valueOf(tag.hashCode()) : String.valueOf(callTag.getRawTag().hashCode());
    }

    /**
     * Returns true only while a record still exists and its channel is one of the two Titan
     * long-link types; once onTaskEnd has removed the entry it returns false.
     */
    public boolean isLongLinkCallByTaskID(String taskId){
        ApiCallModel model = modelMaps.get(taskId);
        return model != null && (model.channelType == ApiCallTypes.ChannelType.NetChannelTitanLongLink || model.channelType == ApiCallTypes.ChannelType.NetChannelTitanLongLinkNew);
    }

    //由call反向推测是否长连接
    public static boolean isLongLinkCallByCall(Call call) {
        // Only a CallTag whose options have the bit with value 2 set in its net flags counts as
        // long-link; any other tag type, including null, gives false.
        Object tag = call.request().tag();
        if (!(tag instanceof CallTag)) {
            return false;
        } else {
            CallTag tagObj = (CallTag) tag;
            if ((tagObj.getOptions().getNetFlags() & 2) > 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Long-link calls pick the new or old Titan type from Titan.isUseNewProto() at the moment of
     * the call; other calls are classed as https when "https:" appears anywhere in the full URL
     * string, otherwise as http.
     */
    private ApiCallTypes.ChannelType getChannelTypeFromCall(Call call) {
        ApiCallTypes.ChannelType channelType = ApiCallTypes.ChannelType.NetChannelUnknown;
        if (isLongLinkCallByCall(call)) {
            if (Titan.isUseNewProto()) {
                channelType = ApiCallTypes.ChannelType.NetChannelTitanLongLinkNew;
            } else {
                channelType = ApiCallTypes.ChannelType.NetChannelTitanLongLink;
            }
        } else {

            String scheme = call.request().url().toString();
            if (scheme.contains("https:")) {
                channelType = ApiCallTypes.ChannelType.NetChannelHttps;
            } else {
                channelType = ApiCallTypes.ChannelType.NetChannelHttp;
            }
        }
        return channelType;
    }

    /**
     * Comparison ignores case, so "get" maps to GET; any other method, such as HEAD or PATCH,
     * yields null, which NetDebugData reports as "unknown".
     */
    private ApiCallTypes.MethodType getMethodType(String method) {
        ApiCallTypes.MethodType type = null;

        if ("GET".equalsIgnoreCase(method)) {
            type = ApiCallTypes.MethodType.HttpMethodGet;
        } else if ("POST".equalsIgnoreCase(method)) {
            type = ApiCallTypes.MethodType.HttpMethodPost;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            type = ApiCallTypes.MethodType.HttpMethodDelete;
        } else if ("PUT".equalsIgnoreCase(method)) {
            type = ApiCallTypes.MethodType.HttpMethodPut;
        }
        return type;
    }

    /**
     * startTime is read when the worker runs the Runnable, not when this method is called, and put
     * replaces any earlier record still stored under the same task id.
     */
    public void onTaskStart(final Call call, final String taskId, final long requestSize, final String requestJsonStr) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = new ApiCallModel();
                model.startTime = System.currentTimeMillis();
                model.requestSize = requestSize;
                model.methodType = getMethodType(call.request().method());
                model.channelType = getChannelTypeFromCall(call);
                model.requestJsonStr = requestJsonStr;
                modelMaps.put(taskId, model);
            }
        });
    }

    public void onTaskEnd(Call call, final String taskId, final String url, final boolean succ) {
        // Channel type is computed again on the caller's thread and overwrites the one stored at
        // start, so the reported value reflects the call's state at the end.
        final ApiCallTypes.ChannelType channelType = getChannelTypeFromCall(call);
        // 在调用线程记录堆栈,用于code与succ不一致时打印
        final String stackTrace = succ ? "" : Log.getStackTraceString(new Exception("code and succ mismatch"));

        // Removing the record here means any later connect, header or response callback for this
        // id finds nothing and only logs.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.remove(taskId);
                if (model != null) {
                    model.endTime = System.currentTimeMillis();
                    model.url = url;
                    // Example: succ true with code 404 gives false; succ true with code 0 (no
                    // response-header callback ran) stays true; succ false with code 204 gives
                    // true after the warning below.
                    if (succ && model.code > 0) {
                        model.isSuccessful = 200 <= model.code && model.code < 300;
                    } else {
                        model.isSuccessful = succ;
                    }
                    // The warning prints the stack captured on the calling thread, because a stack
                    // taken inside this Runnable would only show the handler's loop.
                    if (!succ && (200 <= model.code && model.code < 300)) {
                        PLog.w(TAG, "taskId:%s, url:%s code and succ mismatch, stacktrace:%s",
                                taskId, url, stackTrace);
                        // succ为false,但是code为200-300,视为成功
                        model.isSuccessful = true;
                    }
                    // Notification happens after the record is complete and already out of the
                    // map, so listeners get a model that no later event will change.
                    model.channelType = channelType;
                    notifyAllListener(taskId, model);
                } else {
                    PLog.w(TAG, "taskId:%s, url:%s has not model in map", taskId, url);
                }
            }
        });
    }

    /**
     * The parameter is a request tag, not an OkHttp Call; the id comes from getTaskIdfromTag, and
     * the map is not consulted, so this still works after onTaskEnd.
     */
    public void onTaskUpdateResponseModel(final Object call, final String responsecContent, final Headers respHeaders){
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(call != null){
                    final String taskId = getTaskIdfromTag(call);
                    notifyAllListenerUpdateResponseModel(taskId,responsecContent,respHeaders);
                }else{
                    PLog.w(TAG,"onTaskUpdateResponseModel model null callTag:%s",call);
                }
            }
        });
    }

    /**
     * Only stamps connectStartTime on an existing record; a call that reuses a connection may
     * never reach this, leaving the field at its default.
     */
    public void onTaskConnectStart(final String taskId) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.get(taskId);
                if (model != null) {
                    model.connectStartTime = System.currentTimeMillis();
                } else {
                    PLog.w(TAG, "onTaskConnectStart model null taskId:%s", taskId);
                }
            }
        });
    }

    /**
     * Paired with onTaskConnectStart; the two stamps are taken on the worker thread when each
     * Runnable runs.
     */
    public void onTaskConnectEnd(final String taskId) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.get(taskId);
                if (model != null) {
                    model.connectEndTime = System.currentTimeMillis();
                } else {
                    PLog.w(TAG, "onTaskConnectEnd model null taskId:%s", taskId);
                }
            }
        });
    }

    /**
     * An empty id returns before anything is posted, unlike the other callbacks, which post
     * regardless.
     */
    public void onTaskRequestHeaderEnd(final String taskId, final Headers reqHeaders) {
        if(TextUtils.isEmpty(taskId)){
            PLog.w(TAG,"onTaskRequestHeaderEnd taskId empty, reqHeader:%s", reqHeaders == null ? "null" : reqHeaders.toString());
           return; 
        }
        // A new Headers instance is built on the calling thread, and the worker stores that
        // instance rather than the caller's.
        final Headers headers = reqHeaders == null ? null : reqHeaders.newBuilder().build();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.get(taskId);
                if (model != null) {
                    if (headers != null) {
                        model.requestHeaders = headers;
                    } else {
                        PLog.d(TAG, "taskId:%s reqHeader is null", taskId);
                    }
                } else {
                    // Logs the caller's original headers argument, which may still be null.
                    PLog.w(TAG, "onTaskRequestHeaderEnd  model null, taskId:%s,  reqHeaders:%s", taskId, reqHeaders == null ? "null" : reqHeaders.toString());
                }
            }
        });
    }

    /**
     * The code stored here is what onTaskEnd uses to decide success; no empty-id check is made
     * before posting.
     */
    public void onTaskResponseHeaderEnd(final String taskId, final int code, Headers respHeaders) {
        final Headers headers = respHeaders == null ? null : respHeaders.newBuilder().build();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.get(taskId);
                if (model != null) {
                    // The code is stored even when headers are null, so the 2xx rules in onTaskEnd
                    // still apply.
                    model.code = code;
                    if (headers != null) {
                        model.responseHeaders = headers;
                    } else {
                        PLog.d(TAG, "onTaskResponseHeaderEnd taskId:%s, code:%d respHeaders is null", taskId, code);
                    }
                } else {
                    PLog.w(TAG, "onTaskResponseHeaderEnd model null, taskId:%s, code:%d ", taskId, code);
                }
            }
        });
    }

    /**
     * Each call overwrites receiveSize, so the last value posted before onTaskEnd is the one
     * reported.
     */
    public void onTaskResponseEnd(final String taskId, final long bytesCount) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallModel model = modelMaps.get(taskId);
                if (model != null) {
                    model.receiveSize = bytesCount;
                } else {
                    PLog.w(TAG, "onTaskResponseEnd model null, taskId:%s, bytesCount:%d ", taskId, bytesCount);
                }
            }
        });
    }

    /**
     * Registration is queued behind earlier events, so a listener only gets reports whose
     * onTaskEnd Runnable runs after this one; adding an equal listener twice keeps one entry.
     */
    public void registerListener(final Listener listener) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                listenersSet.add(listener);
            }
        });
    }

    /**
     * Removal is also queued, so reports already posted ahead of it still reach this listener.
     */
    public void unRegisterListener(final Listener listener) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                listenersSet.remove(listener);
            }
        });
    }
}
