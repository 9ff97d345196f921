package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool.Operation;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.AppStateChecker;

public class CameraOpenOperation extends XCameraController {

    /**
     * Both flags are read once, when this instance is built.
     */
    private boolean noRetryAndSwitchInBack = AbTestManager.getBoolean("no_retry_and_switch_in_back_748", false);
    private boolean noOpenErrorCbInBack = AbTestManager.getBoolean("no_open_error_cb_in_back_751", false);

    public CameraOpenOperation(XCameraState cameraState) {
        super(cameraState);
    }

    public void openCamera(Object surface, CameraOpenListener cameraOpenListener) {
        // In background the open is refused before anything is queued. Error 6 reaches the
        // listener unless noOpenErrorCbInBack is set.
        if (!AppStateChecker.isForeground()) {
            Logger2.error(state.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBack);
            if (cameraOpenListener != null && !noOpenErrorCbInBack) {
                cameraOpenListener.onCameraOpenError(6);
            }
            return;
        }
        if (!state.camera.isCameraThreadAlive()) {
            Logger2.error(state.tag, "openCamera fail no thread");
            if (cameraOpenListener != null) {
                cameraOpenListener.onCameraOpenError(8);
            }
            return;
        }
        Logger2.info(state.tag, "openCamera surface = " + surface + " cameraOpenListener = " + cameraOpenListener);
        String operationId = state.camera.getSession().recordAction("open");
        Operation operation = new Operation(() -> openCameraOnThread(surface, operationId), operationId, "open");
        operation.openListener = cameraOpenListener;
        state.camera.addOperation(operation);
    }

    private void openCameraOnThread(Object surface, String operationId) {
        openCameraNow(surface, operationId);
    }

    private void openCameraNow(Object surface, String operationId) {
        state.renderer.openFlag.set(false);
        state.camera.getSession().setOutputTarget("outter");
        if (!state.cameraImpl.openCamera(surface,operationId,state.contextRef.get())) {
            Logger2.error(state.tag, "openCamera fail no thread");
            state.camera.disposeCamera(operationId,false, 8, true);
        }
    }


    public void initCameraImpl() {
        Logger2.info(state.tag, "onStartOpen");
        // Passes true only for the first attempt. Retries, where retryCount is above zero, pass
        // false.
        state.camera.onStartOpen(state.renderer.retryCount.get() == 0);
    }

    /**
     * Saves the surface and id so onPreloadFinish can run this open once preload completes.
     */
    public void onOpenWaitPreload(Object surface, String operationId) {
        Logger2.info(state.tag, "onOpenWaitPreload surface:" + surface + " operationId:" + operationId);
        state.renderer.pendingOpen.set(true);
        state.renderer.pendingOperationId = operationId;
        state.renderer.pendingSurface = surface;
    }


    /**
     * On failure the same operation id is retried in this order: one plain reopen guarded by
     * reopenTried, then switchToCamera1(), then switchToCamera2(). Each retry increments
     * retryCount. reopenTried is cleared only on success.
     */
    public void onOpenFinish(int error, int reportErrorCode, int reportErrorSubCode, String operationId) {
        if (error == 0) {
            state.renderer.resetCounters();
            Logger2.info(state.tag, "onOpenFinish success");
            state.camera.onOpenSuccess(state.renderer.retryCount.getAndSet(0), operationId);
            state.camera.disposeCamera(operationId,true, 0, false);
            state.renderer.reopenTried.set(false);
        } else {
            Logger2.info(state.tag, "onOpenFinish error: " + error + " reportErrorCode:" + reportErrorCode + " reportErrorSubCode:" + reportErrorSubCode);
            // This first report is not final (-1, false). A final report with the retry count,
            // which also resets the count to 0, follows only when giving up.
            state.camera.onOpenFailed(error, reportErrorCode, reportErrorSubCode, -1, false);
            // With the flag on and the app in background, no retry or switch is attempted.
            if (noRetryAndSwitchInBack && !AppStateChecker.isForeground()) {
                Logger2.info(state.tag, "in background no retry and switch");
                state.camera.onOpenFailed(error, reportErrorCode, reportErrorSubCode, state.renderer.retryCount.getAndSet(0), true);
                state.camera.disposeCamera(operationId,false, error, false);
            } else if (state.camera.getSession().isReopenAction() && !state.renderer.reopenTried.getAndSet(true)) {
                state.renderer.retryCount.getAndIncrement();
                Logger2.info(state.tag, "onOpenFinish error now reopen camera");
                // Retries pass a null context, unlike the first open.
                state.cameraImpl.openCamera(state.camera.getSurface(), operationId, null);
            } else if (state.camera.getSession().isReopenAction() && switchToCamera1()){
                state.renderer.retryCount.getAndIncrement();
                state.cameraImpl.openCamera(state.camera.getSurface(), operationId, null);
            } else if (state.camera.getSession().isReopenAction() && switchToCamera2()){
                state.renderer.retryCount.getAndIncrement();
                state.cameraImpl.openCamera(state.camera.getSurface(), operationId, null);
            } else {
                Logger2.info(state.tag, "can not switch camera");
                state.camera.onOpenFailed(error, reportErrorCode, reportErrorSubCode, state.renderer.retryCount.getAndSet(0), true);
                state.camera.disposeCamera(operationId,false, error, false);
            }
        }
    }

    public void onOpening(String operationId) {
        Logger2.info(state.tag, "onOpening");
    }


    public void onCameraError(int error, int reportErrorCode, int reportErrorSubCode, boolean needCloseCamera, boolean needReOpenCamera, int hashCode) {
        Logger2.warn(state.tag,"onCameraError cameraHash:"+hashCode+" cameraType:"+error+" errorCode:"+reportErrorCode+" errorSubCode:"+reportErrorSubCode+" needCloseCamera:"+needCloseCamera+" needReOpenCamera:"+needReOpenCamera);
        // Runs only when opt_camera2_error_retry is 1 (the default) and the API type is 4 or 2.
        if (state.camera.getSession().getConfigInt("opt_camera2_error_retry", 1) == 1 && (state.camera.getSession().getCameraType() == 4 || state.camera.getSession().getCameraType() == 2)) {
            // Errors from a camera implementation other than the current one are ignored.
            if (SafeCollections.hashCode(state.cameraImpl) == hashCode) {
                if (needCloseCamera) {
                    Logger2.info(state.tag, "onCameraError now close camera");
                    state.camera.getSession().setOutputTarget("error");
                    state.cameraImpl.closeCameraWhenError();
                }
                if (needReOpenCamera && AppStateChecker.isForeground() && state.camera.getSession().isReopenAction()) {
                    Logger2.info(state.tag, "onCameraError now reopen camera");
                    state.camera.getSession().setOutputTarget("retry");
                    // The reopen carries no operation id, so it is not tied to any queued
                    // operation.
                    state.cameraImpl.openCamera(state.camera.getSurface(), null, null);
                }
            }
        }
    }
}
