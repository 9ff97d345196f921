/*
 * Closes the camera through the shared XCameraState. The public entry points queue an Operation on
 * the camera context. When it runs, the Operation clears the pending-open flag, tags the session's
 * output target and asks cameraImpl to close. If cameraImpl refuses, the operation is disposed at
 * once as failed. onStartClose, onClosing and onCloseFinish are the callbacks that report progress
 * to the context and dispose the operation by its id. Both close paths end by clearing activeFlag
 * and retryCount, so a later open starts its retry counting from zero.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool.Operation;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * The state field comes from XCameraHolder and must be assigned by the constructor, since every
 * method here dereferences it.
 */
public class CameraCloseOperation extends XCameraHolder {

    public CameraCloseOperation(XCameraState cameraState) {
        super();
        state = cameraState;
    }

    public void closeCamera() {
        // Without a live camera thread the Operation could never run, so the request is dropped
        // with only a log; this path has no listener to notify.
        if (!state.cameraContext.isCameraThreadAlive()) {
            Logger2.error(state.tag, "closeCamera fail no thread");
            return;
        }
        // The id from recordAction is what later disposeCamera calls receive to finish this same
        // operation.
        String operationId = state.cameraContext.getSession().recordAction("close");
        Operation operation = new Operation(() -> closeCameraOnThread(operationId), operationId, "close");
        state.cameraContext.addOperation(operation);
    }

    private void closeCameraOnThread(String operationId) {
        closeCameraNow(operationId);
    }

    public void autoCloseCamera(CameraClosedListener cameraCloseListener) {
        if (!state.cameraContext.isCameraThreadAlive()) {
            Logger2.error(state.tag, "autoCloseCamera fail no thread");
            // Unlike closeCamera, the caller is told the camera is closed even though nothing was
            // queued, so a caller waiting on the listener still gets an answer.
            if (cameraCloseListener != null) {
                cameraCloseListener.onCameraClosed();
            }
            return;
        }
        Logger2.info(state.tag, "autoCloseCamera cameraCloseListener = " + cameraCloseListener);
        String operationId = state.cameraContext.getSession().recordAction("close");
        Operation operation = new Operation(() -> autoCloseCameraOnThread(operationId), operationId, "close");
        // The listener is stored on the Operation instead of being called here, and runDirectly is
        // set only on this automatic path, not by closeCamera.
        operation.closeListener = cameraCloseListener;
        operation.runDirectly = true;
        state.cameraContext.addOperation(operation);
    }

    private void autoCloseCameraOnThread(String operationId) {
        autoCloseCameraNow(operationId);
    }

    private void autoCloseCameraNow(String operationId) {
        // Clearing pendingOpen drops an open parked by CameraOpenOperation.onOpenWaitPreload,
        // because CameraPreloadOperation.onPreloadFinish only opens while this flag is still set.
        state.cameraState.pendingOpen.set(false);
        state.cameraContext.getSession().setOutputTarget("auto");
        // A false return means cameraImpl could not start the close, so the operation is disposed
        // right away as failed, with code 0 and the last argument true.
        if (!state.cameraImpl.closeCamera(operationId)) {
            Logger2.error(state.tag, "autoCloseCamera fail no thread");
            state.cameraContext.disposeCamera(operationId,false, 0, true);
        }
        // These resets run whether or not the close started, so the next open's retry count begins
        // at zero.
        state.cameraState.activeFlag.set(false);
        state.cameraState.retryCount.set(0);
    }

    public void closeCameraNow(String operationId) {
        state.cameraState.pendingOpen.set(false);
        // A session whose output target is "monitor" keeps it and any other target becomes
        // "outter", whereas autoCloseCameraNow always sets "auto".
        if (!SafeCollections.equals("monitor", state.cameraContext.getSession().getOutputTarget())) {
            state.cameraContext.getSession().setOutputTarget("outter");
        }
        if (!state.cameraImpl.closeCamera(operationId)) {
            Logger2.error(state.tag, "closeCamera fail no thread");
            state.cameraContext.disposeCamera(operationId,false, 0, true);
        }
        state.cameraState.activeFlag.set(false);
        state.cameraState.retryCount.set(0);
    }

    public void onStartClose() {
        Logger2.info(state.tag, "onStartClose");
        state.cameraContext.onStartClose();
    }

    public void onClosing(String operationId) {
        Logger2.info(state.tag, "onClosing");
        // Disposes the id with success false, the same call that onCloseFinish makes on its
        // failure branch.
        state.cameraContext.disposeCamera(operationId,false, 0, false);
    }

    /**
     * The operation is removed on both outcomes. The cameraState reset and callback 11 always follow,
     * while preview state 4 is dispatched only on success.
     */
    public void onCloseFinish(int error, int reportErrorCode, long begin, long opening, long open, String operationId) {
        if (error == 0) {
            Logger2.info(state.tag, "onCloseFinish success");
            // begin, opening and open arrive as long and are narrowed with an int cast, which
            // keeps only the low 32 bits of each value.
            state.cameraContext.onCloseSuccess((int)begin,(int) opening,(int) open,operationId);
            state.cameraContext.disposeCamera(operationId,true, 0, false);
            state.cameraCallback.dispatchPreviewState(4, 0);
        } else {
            Logger2.info(state.tag, "onCloseFinish fail errorCode:" + error + " errorSubCode:" + reportErrorCode);
            state.cameraContext.onCloseFailed(error, reportErrorCode);
            state.cameraContext.disposeCamera(operationId,false, 0, false);
        }
        state.cameraState.resetCounters();
        state.cameraCallback.dispatchCallback(11, true, 0, false);
    }

}
