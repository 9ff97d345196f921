package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * IrisDownloadService uses this with DownloadRequest and DownloadResponse as the two type
 * parameters.
 */
public interface CallerManager<Request, Response> {

    /**
     * 更新Iris任务优先级
     *
     * @param irisId            任务Id
     * @param newIrisPriority 任务新的优先级
     * @return true：更新成功，否则失败
     */
    boolean updatePriority(String irisId, int newIrisPriority);

    /**
     * 根据任务Id和DownloadCaller的响应回调，重新获取数据
     *
     * @param irisId             旧的任务Id
     * @param downloadCallback 获取数据回调
     * @return true：成功，否则失败
     */
    boolean resume(final String irisId, DownloadCallback<Response> downloadCallback);

    /**
     * 通过唯一Id获取下载请求相关信息
     *
     * @param irisId 任务Id
     * @return {@link IrisCallerInfo}
     */
    IrisCallerInfo getCallerInfo(String irisId);

    /**
     * 通过唯一Id删除任务
     *
     * @param irisId 任务Id
     */
    void remove(String irisId);

    /**
     * IrisDownloadService returns the result of this to its callers directly.
     */
    DownloadCaller<Response> createCaller(Request downloadRequest);


}
