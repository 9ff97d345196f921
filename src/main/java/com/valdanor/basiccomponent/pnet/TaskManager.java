/*
 * Tracks in-flight PnetTask objects by id in one static map and turns native task callbacks into
 * calls on each task's callback. onTaskResponse gives the task a fresh PnetSource and feeds it the
 * first body piece, and onTaskResponseData feeds later pieces. A completed state schedules the
 * final callback on NetworkExecutor and removes the task. Tasks flagged profileTask get onResponse
 * as soon as the response arrives and read the body as it streams, then get onDataComplete; the
 * others get one onResponse once the body is fully buffered. onTaskError delivers failures on the
 * calling thread and then removes the task.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.StDnsResult;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.TResponseState;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import okio.Okio;

public class TaskManager {
    /**
     * Static and keyed by the ids PnetClient draws from its shared counter, so all clients share
     * one registry.
     */
    private static final ConcurrentHashMap<Integer, PnetTask> tasks = new ConcurrentHashMap<>();

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TaskManager instance = null;

    /**
     * Optional listener told about finished tasks through onTaskFinished; null turns this off.
     */
    private TaskEventListener callback = null;

    public void setTaskEventListener(TaskEventListener listener) {
        this.callback = listener;
    }


    private TaskManager() {

    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * An existing entry with the same id is replaced.
     */
    public void putTask(int taskId, PnetTask pnetTask) {
        Logger2.debug("PnetTaskManager", "putTask:%d", taskId);
        SafeCollections.put(tasks, taskId, pnetTask);
    }

    public PnetTask getTask(int taskId) {
        return SafeCollections.get(tasks, taskId);
    }


    /**
     * Returns the removed task, or null if none was registered.
     */
    public PnetTask removeTask(int taskId) {
        Logger2.info("PnetTaskManager", "removeTask:" + taskId);
        return tasks.remove(taskId);
    }

    /**
     * A null response is only logged, and the task stays registered for later callbacks.
     */
    public void onTaskResponse(int taskId, StResponse stResponse, int state, StTaskMetricsData taskMetricsData) {
        Logger2.debug("PnetTaskManager", "OnTaskResponse:taskId:" + taskId + "  state:" + state);
        if (stResponse == null) {
            Logger2.error("PnetTaskManager", "stResponse is null");
            return;
        }
        PnetTask task = getTask(taskId);
        boolean isFullData = state == TResponseState.kRespStateCompleted.value();
        if (task != null && task.callback != null) {
            // Created on every call, replacing any source the task already had.
            PnetSource source = new PnetSource();
            task.pnetSource = source;
            task.statusCode = stResponse.statusCode;
            task.headers = stResponse.headers;
            task.httpVersion = stResponse.httpVersion;
            try {
                // A null body becomes an empty array, so receive still records whether the stream
                // is finished.
                byte[] data = stResponse.body == null ? new byte[0] : stResponse.body;
                source.receive(data, data.length, isFullData);
            } catch (IOException e) {
                // A failed receive is stored as error -75001, so a reader throws it instead of
                // waiting.
                source.setError(new PnetException(-75001, e.getMessage()));
            }



            // Profile tasks get onResponse at once, whether or not the body is complete. The
            // callback's thread is recorded on the source, so a read made on that thread throws
            // instead of blocking.
            if (task.profileTask) {
                NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponse1", new Runnable() {
                    @Override
                    public void run() {
                        task.pnetSource.setCallbackThreadId(Thread.currentThread().getId());
                        ((ProfileTaskCallback) task.callback).onResponse(taskId, new TaskResponse(task.request,
                                stResponse.statusCode, stResponse.headers, Okio.buffer(task.pnetSource), task.httpVersion), taskMetricsData);
                    }
                });
            }
            // nativeEndTs is copied now on the calling thread, while callbackStartTs is stamped
            // when the runnable actually starts.
            if (isFullData) {
                RequestDetail requestDetail = null;
                if (taskMetricsData != null && task != null) {
                    requestDetail = task.request.getRequestDetailModel();
                    if (requestDetail != null) {
                        requestDetail.nativeEndTs = taskMetricsData.nativeEndTs;
                    }
                }
                RequestDetail finalRequestDetail = requestDetail;
                NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponse2", new Runnable() {
                    @Override
                    public void run() {
                        if (finalRequestDetail != null) {
                            finalRequestDetail.callbackStartTs = System.currentTimeMillis();
                        }
                        // Plain tasks get their single onResponse here, with the whole body
                        // already in the source.
                        if (task.profileTask) {
                            ((ProfileTaskCallback) task.callback).onDataComplete(taskId, taskMetricsData);
                        } else {
                            ((TaskResponseCallback) task.callback).onResponse(taskId, new TaskResponse(task.request,
                                    task.statusCode, task.headers, Okio.buffer(task.pnetSource), task.httpVersion), taskMetricsData);
                        }
                        if (callback != null) {
                            // On success the listener's errorCode argument carries the HTTP status
                            // code.
                            callback.onTaskFinished(taskId, task.statusCode, task.request.getUrl(), taskMetricsData, task.request.getExtraDatas());
                        }
                    }
                });
            }
            if (isFullData) {
                // Removal runs right away on the calling thread, possibly before the scheduled
                // runnable; the runnable holds its own reference to the task and does not need the
                // map.
                removeTask(taskId);
            }



        } else {
            Logger2.error("PnetTaskManager", "task is null or callback is null!");
        }
    }

    /**
     * Handles later body pieces. A piece is dropped when no source was set up by onTaskResponse,
     * yet a completed state still removes the task.
     */
    public void onTaskResponseData(int taskId, byte[] data, int state, StTaskMetricsData taskMetricsData) {
        Logger2.debug("PnetTaskManager", "OnTaskResponseData:taskId:" + taskId + "  state:" + state);
        PnetTask task = getTask(taskId);
        boolean isFullData = state == TResponseState.kRespStateCompleted.value();
        byte[] fillData = data;
        if (fillData == null) {
            fillData = new byte[0];
        }
        if (task != null && task.pnetSource != null) {
            try {
                task.pnetSource.receive(fillData, fillData.length, isFullData);
            } catch (IOException e) {
                // Same handling as for the first piece, but with error code -75002.
                task.pnetSource.setError(new PnetException(-75002, "" + e.getMessage()));
            }
            if (isFullData) {

                RequestDetail requestDetail = null;
                if (taskMetricsData != null && task != null && task.request != null) {
                    requestDetail = task.request.getRequestDetailModel();
                    if (requestDetail != null) {
                        requestDetail.nativeEndTs = taskMetricsData.nativeEndTs;
                    }
                }
                RequestDetail finalRequestDetail = requestDetail;
                NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponseData", new Runnable() {
                    @Override
                    public void run() {
                        if (finalRequestDetail != null) {
                            finalRequestDetail.callbackStartTs = System.currentTimeMillis();
                        }
                        // Checked here because the entry check above only requires a source,
                        // unlike the one in onTaskResponse.
                        if (task.callback != null) {
                            if (task.profileTask) {
                                ((ProfileTaskCallback) task.callback).onDataComplete(taskId, taskMetricsData);
                            } else {
                                ((TaskResponseCallback) task.callback).onResponse(taskId, new TaskResponse(task.request,
                                        task.statusCode, task.headers, Okio.buffer(task.pnetSource), task.httpVersion), taskMetricsData);
                            }
                            if (callback != null) {
                                callback.onTaskFinished(taskId, task.statusCode, task.request.getUrl(), taskMetricsData, task.request.getExtraDatas());
                            }
                        } else {
                            Logger2.error("PnetTaskManager", "taskId:%d ,task.callback is null", taskId);
                        }
                    }
                });
            }

        } else {
            Logger2.error("PnetTaskManager", "task is null or pnetSource is null!");
        }
        // Runs even when the task was missing, so a completed state always clears the id.
        if (isFullData) {
            removeTask(taskId);
        }
    }

    /**
     * Unlike the response path, callbacks here run on the calling thread. A profile task that
     * already has a source gets the error injected into it and then gets onDataComplete, so its
     * reader meets the failure on its next read. A profile task without a source, and every plain
     * task, gets onError.
     */
    public void onTaskError(int taskId, StError error, StTaskMetricsData taskMetricsData) {
        PnetTask task = getTask(taskId);

        RequestDetail requestDetail = null;
        if (taskMetricsData != null && task != null ) {
            requestDetail = task.request.getRequestDetailModel();
            if (requestDetail != null) {
                requestDetail.nativeEndTs = taskMetricsData.nativeEndTs;
            }
        }
        if (task != null) {
            if (task.profileTask) {
                if (task.pnetSource != null) {
                    // With a null error the source gets code -1 and the message "OnTaskError
                    // defaultMsg".
                    task.pnetSource.setError(new PnetException(error != null ? error.code : -1, error != null ? error.msg : "OnTaskError defaultMsg"));
                    if (task.callback != null) {
                        if (requestDetail != null) {
                            requestDetail.callbackStartTs = System.currentTimeMillis();
                        }
                        ((ProfileTaskCallback) task.callback).onDataComplete(taskId, taskMetricsData);
                    }
                } else {
                    if (task.callback != null) {
                        if (requestDetail != null) {
                            requestDetail.callbackStartTs = System.currentTimeMillis();
                        }
                        task.callback.onError(taskId, error, taskMetricsData);
                    }
                }
            } else {
                if (task.pnetSource != null) {
                    try {
                        // Closing makes any later read of this source fail with the stream-closed
                        // error.
                        task.pnetSource.close();
                    } catch (Throwable e) {
                        Logger2.error("PnetTaskManager", "OnTaskError:%s", SafeCollections.getMessage(e));
                    }
                }
                if (task.callback != null) {
                    if (requestDetail != null) {
                        requestDetail.callbackStartTs = System.currentTimeMillis();
                    }
                    task.callback.onError(taskId, error, taskMetricsData);
                }
            }
            if (callback != null) {
                // The listener receives the native error code here, or -1 when error is null.
                callback.onTaskFinished(taskId, error != null ? error.code : -1, task.request.getUrl(), taskMetricsData, task.request.getExtraDatas());
            }

        } else {
            Logger2.error("PnetTaskManager", "task is null");
        }
        // The id is removed whether or not the task was found.
        removeTask(taskId);
    }

    /**
     * Returns the callback's decision; when the task or its callback is gone, the redirect is
     * allowed.
     */
    public boolean onTaskRedirect(int taskId, StResponse stResponse, StRequest newRequest) {
        PnetTask task = getTask(taskId);
        if (task != null && task.callback != null) {
            return task.callback.shouldRedirect(taskId, task.request, stResponse, newRequest);
        }
        return true;
    }

    /**
     * Returns null without a lookup when the resolver or host name is null. The task's extra data
     * is passed to the resolver when both the task and its request exist; otherwise null is
     * passed.
     */
    public StDnsResult resolveHost(int taskId, DnsResolver dnsResolver, String hostName, int ipVersion, int timeout) {
        if (dnsResolver == null || hostName == null)
            return null;
        PnetTask task = getTask(taskId);
        return dnsResolver.GetHostByName(hostName, ipVersion, timeout, task==null || task.request == null ? null : task.request.getExtraDatas(),taskId);
    }

    /**
     * errorCode holds the HTTP status when a task completes, and the error code (or -1) when it
     * fails.
     */
    public interface TaskEventListener {
        void onTaskFinished(int taskId, int errorCode, String url, StTaskMetricsData taskMetricsData, HashMap<String, Object> extraData);
    }
}
