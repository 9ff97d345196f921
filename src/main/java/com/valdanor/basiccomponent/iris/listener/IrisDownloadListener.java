package com.valdanor.basiccomponent.iris.listener;

import android.os.SystemClock;

import com.valdanor.basiccomponent.iris.CmtReporter2;
import com.valdanor.basiccomponent.iris.SharedHandler;
import com.valdanor.basiccomponent.iris.task.IrisTaskRecord;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

/**
 * One caller's view of a download: its record, its callback, and when it was created, posted and
 * started (uptime ms).
 */
public class IrisDownloadListener extends DownloadListener2 {
    public final long createdTime = SystemClock.uptimeMillis();
    public volatile long postTime;
    public volatile long startTime;
    private final String irisId;
    private final IrisTaskRecord taskRecord;
    private final DownloadCallback<DownloadResponse> callback;

    public IrisDownloadListener(String irisId, IrisTaskRecord taskRecord, DownloadCallback<DownloadResponse> callback) {
        this.irisId = irisId;
        this.taskRecord = taskRecord;
        this.callback = callback;
    }

    public String getIrisId() {
        return irisId;
    }

    public IrisTaskRecord getTaskRecord() {
        return taskRecord;
    }

    public boolean hasListener() {
        return callback != null;
    }

    public void onStatusChanged(int status) {
        taskRecord.setStatus(status);
        if (status == 2 && startTime == 0) {
            startTime = SystemClock.uptimeMillis();
        }
    }

    public void onProgress(long current, long total) {
        taskRecord.setCurrentSize(current);
        taskRecord.setTotalSize(total);
        callback.onProgress(current, total);
    }

    /**
     * The result goes to the callback on the main thread, then to the task report.
     */
    public void onResult(final DownloadResponse response) {
        taskRecord.setStatus(response.getStatus());
        SharedHandler.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
        CmtReporter2.reportTaskAsync(response, taskRecord);
    }
}
