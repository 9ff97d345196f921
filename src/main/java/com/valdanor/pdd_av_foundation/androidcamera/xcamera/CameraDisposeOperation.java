/*
 * Tears the camera down by queuing two operations on the camera context, in this order. The first
 * is a close that fully closes only when the session is not idle. The second is a final dispose
 * that disposes cameraImpl, disposes its operation and resets the callback. The frame pool release
 * at the end of dispose() runs immediately on the calling thread, not through the queue.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool.Operation;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public class CameraDisposeOperation extends CameraCloseOperation {

    public CameraDisposeOperation(XCameraState cameraState) {
        super(cameraState);
    }

    public void dispose() {
        // The Throwable is never thrown; it only captures the caller's stack trace for the log
        // line.
        Throwable t = new Throwable();
        Logger2.info(state.tag, "dispose stack trace is ", t);

        scheduleCloseAfterOperations();
        scheduleFinalDispose();

        PddFrame.PddFrameManager.getInstance().release();
    }

    private void scheduleCloseAfterOperations() {
        Logger2.info(state.tag, "closeAfterAllOperationDone ");
        String operationId = state.cameraContext.getSession().recordAction("close");
        Operation operation = new Operation(() -> closeIfNeeded(operationId), operationId, "close");
        state.cameraContext.addOperation(operation);
    }

    private void closeIfNeeded(String operationId) {
        // An idle session has nothing to close, so the queued close is simply disposed as
        // successful; otherwise closeCameraNow runs the full close path.
        if (!state.cameraContext.getSession().isIdleState()) {
            closeCameraNow(operationId);
        } else {
            state.cameraContext.disposeCamera(operationId,true, 0, false);
        }
    }

    private void scheduleFinalDispose() {
        Logger2.info(state.tag, "disposeAfterCloseDone ");
        String operationId = state.cameraContext.getSession().recordAction("finalDispose");
        Operation operation = new Operation(()->finalDisposeNow(operationId), operationId, "finalDispose");
        state.cameraContext.addOperation(operation);
    }

    private void finalDisposeNow(String operationId) {
        // Unlike closeIfNeeded, this step runs without looking at session state.
        state.cameraImpl.dispose();
        state.cameraContext.disposeCamera(operationId,true, 0, false);
        state.cameraCallback.reset();
    }

}
