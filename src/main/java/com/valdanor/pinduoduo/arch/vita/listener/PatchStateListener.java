/*
 * Callbacks for patch failure, patch start and download success, all empty defaults; download
 * success is declared here rather than in DownloadStateListener.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public interface PatchStateListener {
    default void onPatchFailure(RemoteComponentInfo remoteInfo, int code) {
    }

    default void onPatchStart(RemoteComponentInfo remoteInfo) {
    }

    default void onDownloadSuccess(RemoteComponentInfo remoteInfo) {
    }
}
