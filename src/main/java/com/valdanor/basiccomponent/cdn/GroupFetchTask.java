package com.valdanor.basiccomponent.cdn;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * The asynchronous form of a CDN fetch: setCallback runs the fetch, with the retry rules of
 * DataFetchTask, on an IO thread and hands the outcome to the callback.
 */
public class GroupFetchTask implements FetchTask {
    private final DataFetchTask task;

    public GroupFetchTask(CdnClient client, CdnFetcherFactory fetcherFactory, String originUrl, CdnRequestOptions requestParams) {
        this.task = new DataFetchTask(client, fetcherFactory.build(), originUrl, requestParams);
    }

    @Override
    public void setCallback(final FetchCallback callback) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GroupFetchTask#fetch", new NoLogRunnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = task.fetchByteArray();
                } catch (Exception e) {
                    callback.onResult(null, e);
                    return;
                }
                callback.onResult(data, null);
            }
        });
    }

    @Override
    public byte[] fetchByteArray() throws Exception {
        return task.fetchByteArray();
    }

    @Override
    public void cleanup() {
        task.cleanup();
    }

    @Override
    public void cancel2() {
        task.cancel2();
    }

    @Override
    public CdnMonitorParams getMonitor() {
        return task.getMonitor();
    }
}
