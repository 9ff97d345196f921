package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * Progress and result of one download. onCompleted gets the final response, whose status tells
 * success from failure.
 */
public interface DownloadCallback<Response> {
    void onProgress(long current, long total);

    void onCompleted(Response response);
}
