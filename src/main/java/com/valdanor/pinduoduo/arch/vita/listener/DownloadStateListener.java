/*
 * Callbacks for download start, failure with an HTTP code, and finish, all empty defaults so
 * implementers override only what they need.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public interface DownloadStateListener {

    default void onDownloadStart(RemoteComponentInfo remoteInfo) {
    }

    default void onDownloadFailure(RemoteComponentInfo remoteInfo, int httpCode) {
    }

    default void onDownloadFinish(RemoteComponentInfo remoteInfo) {
    }

}
