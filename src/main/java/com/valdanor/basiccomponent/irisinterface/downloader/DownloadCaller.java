package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * One download created by CallerManager.createCaller. Its start method returns the task id.
 */
public interface DownloadCaller<Response> {

    /**
     * 开始下载操作
     * @param callback 回调
     * @return 返回下载的任务Id
     */
    String start(DownloadCallback<Response> callback);

    IrisCallerInfo getCallerInfo();
}
