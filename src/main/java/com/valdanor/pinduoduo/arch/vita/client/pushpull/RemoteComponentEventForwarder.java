/*
 * Maps each download and patch event it listens for to a numeric status and uploads that status
 * with the component, using the codes 2 to 7, one per event.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.ComponentUploader;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadStateListener;
import com.valdanor.pinduoduo.arch.vita.listener.PatchStateListener;

/**
 * <p>
 * The forwarder forward the component's download/patch event to {@link ComponentUploader}
 * </p>
 */
public class RemoteComponentEventForwarder implements DownloadStateListener, PatchStateListener {

    @Override
    public void onDownloadStart(RemoteComponentInfo componentInfo) {
        ComponentUploader.uploadComponentStatus(2, componentInfo);
    }

    @Override
    public void onDownloadFinish(RemoteComponentInfo componentInfo) {
        ComponentUploader.uploadComponentStatus(3, componentInfo);
    }

    @Override
    public void onDownloadFailure(RemoteComponentInfo componentInfo, int errorCode) {
        // The error code is dropped; only status 4 and the component are uploaded.
        ComponentUploader.uploadComponentStatus(4, componentInfo);
    }

    @Override
    public void onPatchStart(RemoteComponentInfo componentInfo) {
        ComponentUploader.uploadComponentStatus(5, componentInfo);
    }

    @Override
    public void onDownloadSuccess(RemoteComponentInfo componentInfo) {
        ComponentUploader.uploadComponentStatus(6, componentInfo);
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo componentInfo, int errorCode) {
        // As with download failures, errorCode is not uploaded, only status 7 and the component.
        ComponentUploader.uploadComponentStatus(7, componentInfo);
    }
}
