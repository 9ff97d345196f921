/*
 * Opens the camera and handles its results, retries and errors through the shared XCameraState.
 * openCamera checks that the app is in the foreground and the camera thread is alive, then queues
 * an Operation; that Operation clears openFlag, sets the output target and asks cameraImpl to
 * open. The other methods are callbacks. onOpenWaitPreload parks the surface and id for
 * CameraPreloadOperation to open later. onOpenFinish reports success or walks a chain of reopens
 * and camera-API switches, and onCameraError closes and reopens the current cameraImpl for some
 * camera types. retryCount counts retries within one attempt and is handed to the context when
 * that attempt ends.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool.Operation;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.AppStateChecker;

public class CameraOpenOperation extends XCameraController {

    /**
     * Both AB flags are read once per instance, when it is constructed, so a changed value affects
     * only instances built afterwards.
     */
    private boolean noRetryAndSwitchInBack = AbTestManager.getBoolean("no_retry_and_switch_in_back_748", false);
    private boolean noOpenErrorCbInBack = AbTestManager.getBoolean("no_open_error_cb_in_back_751", false);

    public CameraOpenOperation(XCameraState cameraState) {
        super(cameraState);
    }

    public void openCamera(Object surface, CameraOpenListener cameraOpenListener) {
        if (!AppStateChecker.isForeground()) {
            Logger2.error(state.tag, "openCamera fail in background, ab: %b", noOpenErrorCbInBack);
            // With noOpenErrorCbInBack on, a background request gets no callback at all; otherwise
            // the listener receives error 6. In either case nothing is queued.
            if (cameraOpenListener != null && !noOpenErrorCbInBack) {
                cameraOpenListener.onCameraOpenError(6);
            }
            return;
        }
        if (!state.cameraContext.isCameraThreadAlive()) {
            Logger2.error(state.tag, "openCamera fail no thread");
            // A dead thread is reported with error 8, the same code openCameraNow passes to
            // disposeCamera when cameraImpl refuses to start.
            if (cameraOpenListener != null) {
                cameraOpenListener.onCameraOpenError(8);
            }
            return;
        }
        Logger2.info(state.tag, "openCamera surface = " + surface + " cameraOpenListener = " + cameraOpenListener);
        String operationId = state.cameraContext.getSession().recordAction("open");
        Operation operation = new Operation(() -> openCameraOnThread(surface, operationId), operationId, "open");
        // The listener is attached to the Operation rather than called here.
        operation.openListener = cameraOpenListener;
        state.cameraContext.addOperation(operation);
    }

    private void openCameraOnThread(Object surface, String operationId) {
        openCameraNow(surface, operationId);
    }

    private void openCameraNow(Object surface, String operationId) {
        state.cameraState.openFlag.set(false);
        state.cameraContext.getSession().setOutputTarget("outter");
        // cameraRef.get() is read when the queued Operation runs, not when openCamera was called.
        // A false return disposes the operation at once as failed with error 8.
        if (!state.cameraImpl.openCamera(surface,operationId,state.cameraRef.get())) {
            Logger2.error(state.tag, "openCamera fail no thread");
            state.cameraContext.disposeCamera(operationId,false, 8, true);
        }
    }


    public void initCameraImpl() {
        Logger2.info(state.tag, "onStartOpen");
        // The argument is true only on a first attempt; after onOpenFinish increments retryCount
        // for a retry, a retried open passes false.
        state.cameraContext.onStartOpen(state.cameraState.retryCount.get() == 0);
    }

    public void onOpenWaitPreload(Object surface, String operationId) {
        Logger2.info(state.tag, "onOpenWaitPreload surface:" + surface + " operationId:" + operationId);
        // onPreloadFinish reads these three fields, opens with the saved surface and id, then
        // nulls them. A close clears pendingOpen first, which drops the parked open.
        state.cameraState.pendingOpen.set(true);
        state.cameraState.pendingOperationId = operationId;
        state.cameraState.pendingSurface = surface;
    }


    public void onOpenFinish(int error, int reportErrorCode, int reportErrorSubCode, String operationId) {
        if (error == 0) {
            state.cameraState.resetCounters();
            Logger2.info(state.tag, "onOpenFinish success");
            // retryCount is handed to onOpenSuccess and zeroed in one step. reopenTried is cleared
            // so a later failure may again try one plain reopen.
            state.cameraContext.onOpenSuccess(state.cameraState.retryCount.getAndSet(0), operationId);
            state.cameraContext.disposeCamera(operationId,true, 0, false);
            state.cameraState.reopenTried.set(false);
        } else {
            Logger2.info(state.tag, "onOpenFinish error: " + error + " reportErrorCode:" + reportErrorCode + " reportErrorSubCode:" + reportErrorSubCode);
            // This first onOpenFailed call, with -1 and false, is made for every failure. Each
            // branch below that gives up makes a second call carrying the real retry count and
            // true; the retrying branches make none.
            state.cameraContext.onOpenFailed(error, reportErrorCode, reportErrorSubCode, -1, false);
            // With noRetryAndSwitchInBack on and the app in the background, the attempt ends at
            // once without any reopen or switch.
            if (noRetryAndSwitchInBack && !AppStateChecker.isForeground()) {
                Logger2.info(state.tag, "in background no retry and switch");
                state.cameraContext.onOpenFailed(error, reportErrorCode, reportErrorSubCode, state.cameraState.retryCount.getAndSet(0), true);
                state.cameraContext.disposeCamera(operationId,false, error, false);
            } else if (state.cameraContext.getSession().isReopenAction() && !state.cameraState.reopenTried.getAndSet(true)) {
                state.cameraState.retryCount.getAndIncrement();
                Logger2.info(state.tag, "onOpenFinish error now reopen camera");
                // The retry reuses the same operationId, so its onOpenFinish still refers to this
                // operation, and it passes null as the camera reference.
                state.cameraImpl.openCamera(state.cameraContext.getSurface(), operationId, null);
            } else if (state.cameraContext.getSession().isReopenAction() && switchToCamera1()){
                state.cameraState.retryCount.getAndIncrement();
                state.cameraImpl.openCamera(state.cameraContext.getSurface(), operationId, null);
            } else if (state.cameraContext.getSession().isReopenAction() && switchToCamera2()){
                state.cameraState.retryCount.getAndIncrement();
                state.cameraImpl.openCamera(state.cameraContext.getSurface(), operationId, null);
            } else {
                Logger2.info(state.tag, "can not switch camera");
                // getAndSet(0) reports how many retries were made and clears the count for the
                // next attempt.
                state.cameraContext.onOpenFailed(error, reportErrorCode, reportErrorSubCode, state.cameraState.retryCount.getAndSet(0), true);
                state.cameraContext.disposeCamera(operationId,false, error, false);
            }
        }
    }

    public void onOpening(String operationId) {
        // Only logs; this stage changes no state.
        Logger2.info(state.tag, "onOpening");
    }


    public void onCameraError(int error, int reportErrorCode, int reportErrorSubCode, boolean needCloseCamera, boolean needReOpenCamera, int hashCode) {
        Logger2.warn(state.tag,"onCameraError cameraHash:"+hashCode+" cameraType:"+error+" errorCode:"+reportErrorCode+" errorSubCode:"+reportErrorSubCode+" needCloseCamera:"+needCloseCamera+" needReOpenCamera:"+needReOpenCamera);
        // Acts only when the opt_camera2_error_retry config is 1, which is its default, and the
        // session camera type is 2 or 4.
        if (state.cameraContext.getSession().getConfigInt("opt_camera2_error_retry", 1) == 1 && (state.cameraContext.getSession().getCameraType() == 4 || state.cameraContext.getSession().getCameraType() == 2)) {
            // Errors whose hashCode does not match the current cameraImpl are ignored.
            if (SafeCollections.hashCode(state.cameraImpl) == hashCode) {
                if (needCloseCamera) {
                    Logger2.info(state.tag, "onCameraError now close camera");
                    state.cameraContext.getSession().setOutputTarget("error");
                    state.cameraImpl.closeCameraWhenError();
                }
                // A reopen needs the app in the foreground and a reopen action. It can follow the
                // close in the same call, and it passes null for both the operationId and the
                // camera reference.
                if (needReOpenCamera && AppStateChecker.isForeground() && state.cameraContext.getSession().isReopenAction()) {
                    Logger2.info(state.tag, "onCameraError now reopen camera");
                    state.cameraContext.getSession().setOutputTarget("retry");
                    state.cameraImpl.openCamera(state.cameraContext.getSurface(), null, null);
                }
            }
        }
    }
}
