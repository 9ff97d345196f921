/*
 * Preloads the camera through the shared XCameraState. preload queues an Operation that asks
 * cameraImpl to preload, and onPreloadStart and onPreloadFinish report the result to the camera
 * context. onPreloadFinish also performs any open that CameraOpenOperation.onOpenWaitPreload
 * parked, using the saved surface and operation id. Unlike open and close, preload queues without
 * checking that the camera thread is alive.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool.Operation;

public class CameraPreloadOperation extends XCameraHolder {

    public CameraPreloadOperation(XCameraState cameraState) {
        super();
        state = cameraState;
    }

    public void preload() {
        String operationId = state.cameraContext.getSession().recordAction("preload");
        Operation operation = new Operation(() -> preloadOnThread(operationId), operationId, "preload");
        state.cameraContext.addOperation(operation);
    }

    private void preloadOnThread(String operationId) {
        // A false return disposes the preload at once as failed, with the same arguments as the
        // failure branch of onPreloadFinish.
        if (!state.cameraImpl.preLoadCamera(operationId,state.cameraRef.get())) {
            Logger2.error(state.tag, "preLoadCamera fail no thread");
            state.cameraContext.disposeCamera(operationId,false, 0, true);
        }
    }

    public void onPreloadStart() {
        Logger2.info(state.tag, "onPreloadStart");
        state.cameraContext.onStartPreload();
    }

    public void onPreloadFinish(int error, String operationId) {
        if (error == 0) {
            Logger2.info(state.tag, "onPreloadFinish success");
            state.cameraContext.onPreloadSuccess();
            // Both outcomes pass true as the last disposeCamera argument.
            state.cameraContext.disposeCamera(operationId,true, 0, true);
        } else {
            Logger2.info(state.tag, "onPreloadFinish fail:" + error);
            state.cameraContext.onPreloadFailed();
            state.cameraContext.disposeCamera(operationId,false, 0, true);
        }
        // getAndSet(false) reads and clears the flag in one step, so a parked open runs at most
        // once, whatever the preload outcome. The pending fields are nulled after the call so the
        // surface is no longer held.
        if (state.cameraState.pendingOpen.getAndSet(false)) {
            Logger2.info(state.tag, "onPreloadFinish now open camera");
            state.cameraImpl.openCamera(state.cameraState.pendingSurface, state.cameraState.pendingOperationId,state.cameraRef.get());
            state.cameraState.pendingOperationId = null;
            state.cameraState.pendingSurface = null;
        }
    }
}
