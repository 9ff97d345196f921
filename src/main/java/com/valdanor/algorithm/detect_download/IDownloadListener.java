package com.valdanor.algorithm.detect_download;

/**
 * IAlgoDownload delivers these callbacks on the main thread.
 */
public interface IDownloadListener {


    /**
     * 算法开始下载
     * @param algoType 算法类型
     */
    void onDownload(int algoType);

    /**
     * 算法下载完成
     * @param algoType 算法类型
     */
    void initSuccess(int algoType);

    /**
     * 算法下载失败
     * @param algoType 算法类型
     */
    void initFailed(int algoType, int errorCode);

}
