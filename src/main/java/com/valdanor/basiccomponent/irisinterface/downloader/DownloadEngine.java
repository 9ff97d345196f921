package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * How a download fetches its bytes: plain OkHttp, or the CDN client with its fallbacks.
 */
public enum DownloadEngine {
    OKHTTP(0),
    CDN(1);

    public final int value;

    DownloadEngine(int value) {
        this.value = value;
    }
}
