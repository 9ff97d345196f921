package com.melvetor.android.common.http.monitor;

import android.net.Uri;

import okhttp3.Headers;

/**
 * One api call as ApiCallEventDispatcher records it; times in milliseconds, sizes in bytes.
 */
public class ApiCallModel {
    public String url;
    public int code;
    public boolean isSuccessful;
    public ApiCallTypes.ChannelType channelType;
    public ApiCallTypes.MethodType methodType;
    public long startTime;
    public long endTime;
    public long connectStartTime;
    public long connectEndTime;
    public long requestSize;
    public long receiveSize;
    public String requestJsonStr;
    public String responseJsonStr;
    public Headers requestHeaders;
    public Headers responseHeaders;

    public String host() {
        return url == null ? null : Uri.parse(url).getHost();
    }

    public String path() {
        return url == null ? null : Uri.parse(url).getPath();
    }
}
