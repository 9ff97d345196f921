/*
 * Defines the operations callers use on a download task: a blocking byte-array fetch, an optional
 * callback hook, cleanup, cancellation and access to monitoring data. FetchState is the mutable
 * record that a task fills for each attempt and passes to its reporting code.
 */
package com.valdanor.basiccomponent.cdn;

import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;

/**
 * 下载任务。
 */
public interface FetchTask {
    /**
     * Reads and returns the content of the remote file defined by the current object.
     *
     * @return The data
     * @throws Exception if the fetch fails
     */
    byte[] fetchByteArray() throws Exception;

    /**
     * 执行异步获取。
     */
    default void setCallback(FetchCallback callback) {

    }

    /**
     * Cleans up the operation.
     */
    void cleanup();

    /**
     * Attempts to cancel load if supported.
     */
    void cancel2();

    /**
     * Returns the monitor record; DataFetchTask hands back the one held by its load listener.
     */
    CdnMonitorParams getMonitor();

    /**
     * Plain public fields with getters; DataFetchTask creates one per attempt, stores the host
     * rather than the full URL in url, and leaves host unset.
     */
    class FetchState {
        public String tag;
        public long startTime;
        public long endTime;
        public int attempt;
        public String url;
        public String host;
        public Exception exception;
        public int statusCode;
        public CdnRequestOptions params;
        public boolean secure;
        public CdnRequestMetrics monitor;

        public long getStartTime() {
            return startTime;
        }

        public int getAttempt() {
            return attempt;
        }

        public void setMonitor(CdnRequestMetrics monitor) {
            this.monitor = monitor;
        }

        public CdnRequestOptions getParams() {
            return params;
        }

        public CdnRequestMetrics getMonitor() {
            return monitor;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public long getEndTime() {
            return endTime;
        }

        public Exception getException() {
            return exception;
        }

        public String getTag() {
            return tag;
        }

        public String getUrl() {
            return url;
        }

        public String getHost() {
            return host;
        }
    }
}
