/*
 * Base for the download classes. init stores the request and listener, and each notify method
 * posts a task to the main looper that passes the algorithm type to that listener, plus the error
 * code for failures. Subclasses override downloadAlgo and stopDownloadAlgo, whose defaults here do
 * nothing.
 */
package com.valdanor.algorithm.detect_download;

import android.os.Handler;
import android.os.Looper;

import com.valdanor.algorithm.detect_param.DownloadParam;
import com.valdanor.core.log.Logger;

public class IAlgoDownload<T extends IDownloadListener> {

    protected       DownloadParam mDownloadParam;
    protected       T             mOutCallback;

    /**
     * Subclasses that declare their own TAG hide this field, so logs written by the notify methods
     * still use this value.
     */
    protected final String        TAG = "IAlgoDownload";

    public void downloadAlgo(DownloadParam downloadParam, T outCallback) {}
    public void stopDownloadAlgo() {}

    protected void init(DownloadParam downloadParam, T outCallback) {
        this.mDownloadParam = downloadParam;
        this.mOutCallback = outCallback;
    }

    protected void notifySuccessToMain() {
        // The listener and request are read when the task runs, not when it is posted. An init
        // call made before then redirects the report, and a null listener drops it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOutCallback != null) {
                    Logger.i(TAG, "init Success algoType:" + mDownloadParam.getAlgoType());
                    mOutCallback.initSuccess(mDownloadParam.getAlgoType());
                }
            }
        });
    }

    protected void notifyFailedToMain(final int errorCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOutCallback != null) {
                    Logger.i(TAG, "init failed algoType:" + mDownloadParam.getAlgoType());
                    mOutCallback.initFailed(mDownloadParam.getAlgoType(), errorCode);
                }
            }
        });
    }

    protected void notifyInProgressToMain() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOutCallback != null) {
                    Logger.i(TAG, "in progress algoType:" + mDownloadParam.getAlgoType());
                    mOutCallback.onDownload(mDownloadParam.getAlgoType());
                }
            }
        });
    }
}
