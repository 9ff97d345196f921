package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.AtomicOperationTool;

/**
 * Camera Switch Helper - Manages camera switching operations with retry logic
 *
 * 相机切换辅助类 - 管理带重试逻辑的相机切换操作
 *
 * Responsibilities:
 * - Handle camera switch requests
 * - Create session tokens for switch operations
 * - Reopen the camera when a switch fails and a retry is allowed
 * - Report switch results to the camera context
 *
 * 职责：
 * - 处理相机切换请求
 * - 为切换操作创建会话令牌
 * - 切换失败且允许重试时重新打开相机
 * - 将切换结果上报给相机上下文
 *
 * @see CameraSwitchListener for switch result callbacks
 */
public class CameraSwitchHelper extends XCameraHolder {

    /**
     * Keeps the state object it is given, so this helper works on the same camera, session and
     * counters as the other handlers built from that state.
     */
    public CameraSwitchHelper(XCameraHolder.XCameraState cameraState) {
        state = cameraState;
    }

    /**
     * Triggers camera switch operation
     * Fails with error 1 when the camera thread is not alive,
     * otherwise queues a switch operation
     *
     * 触发相机切换操作
     * 相机线程不存活时以错误码1失败，否则加入切换操作队列
     *
     * @param surface Surface for new camera preview (Surface对象，用于新相机预览)
     * @param listener Callback for switch result (获取切换结果的回调函数(监听器))
     */
    public void switchCamera(Object surface, CameraSwitchListener listener) {
        // Checked before any token is created, so with a dead camera thread nothing is queued and
        // the listener gets error 1 at once.
        if (!state.cameraContext.isCameraThreadAlive()) {
            Logger2.error(state.tag, "switchCamera fail no thread ");
            if (listener != null) {
                listener.onCameraSwitchError(1);
            }
            return;
        }
        Logger2.info(state.tag, "switchCamera surface = " + surface + " cameraSwitchListener = " + listener);
        // This token ties the request to the later onCameraSwitched or onCameraSwitchError
        // callback and to the disposeCamera call that ends it.
        String token = state.cameraContext.getSession().recordAction("switch");
        Runnable r = () -> switchCameraOnThread(surface, token);
        AtomicOperationTool.Operation operation = new AtomicOperationTool.Operation(r, token, "switch");
        // The listener is stored on the queued operation. This method calls it directly only on
        // the dead-thread path above.
        operation.switchListener = listener;
        state.cameraContext.addOperation(operation);
    }

    /**
     * Executes camera switch on camera thread
     * Invokes internal dispatch to perform the actual switch
     *
     * 在相机线程上执行相机切换
     * 调用内部分发来执行实际的切换
     *
     * @param surface Surface for new camera preview (Surface对象，用于新相机预览)
     * @param token Session token for operation tracking (用于操作跟踪的会话令牌)
     */
    private void switchCameraOnThread(Object surface, String token) {
        dispatchSwitch(surface, token);
    }

    /**
     * Dispatches camera switch to implementation
     * Calls underlying camera implementation to switch cameras
     * Reports failure with error 1 if the switch cannot be started
     *
     * 将相机切换分发到实现
     * 调用底层相机实现来切换相机
     * 如果切换无法启动，则以错误码1上报失败
     *
     * @param surface Surface for new camera preview (Surface对象，用于新相机预览)
     * @param token Session token for operation tracking (用于操作跟踪的会话令牌)
     */
    private void dispatchSwitch(Object surface, String token) {
        // A false return means the switch could not be started. The request ends with code 1 and a
        // last argument of true, while the callback paths below pass false.
        if (!state.cameraImpl.switchCamera(surface, token)) {
            Logger2.error(state.tag, "switchCamera fail no thread");
            state.cameraContext.disposeCamera(token, false, 1, true);
        }
    }

    /**
     * Handles camera switch completion callback
     * Resets the retry counter and reports the successful switch
     *
     * 处理相机切换完成回调
     * 重置重试计数器并上报切换成功
     *
     * @param cameraId New camera ID (新相机ID)
     * @param token Session token for validation (用于验证的会话令牌)
     */
    public void onCameraSwitched(int cameraId, String token) {
        Logger2.info(state.tag, "onCameraSwitched cameraId: " + cameraId);
        // getAndSet(0) reports the retries made before this success and clears the count in one
        // step. For example, two reopen retries and then a success report 2, and the next switch
        // starts from 0.
        state.cameraContext.onOpenSuccess(state.cameraState.switchRetryCount.getAndSet(0), token);
        state.cameraContext.disposeCamera(token, true, cameraId, false);
    }

    /**
     * Handles camera switch error callback
     * Error 1: report failure without retry
     * Error 2: reopen the camera if the session targets open and its status is 3, else report failure
     *
     * 处理相机切换错误回调
     * 错误码1：直接上报失败，不重试
     * 错误码2：如果会话目标为打开且状态为3则重新打开相机，否则上报失败
     *
     * @param errorCode Error code from switch failure (切换失败的错误码)
     * @param token Session token for validation (用于验证的会话令牌)
     */
    public void onCameraSwitchError(int errorCode, String token) {
        Logger2.info(state.tag, "onCameraSwitchError error: " + errorCode);
        // Codes other than 1 and 2 are only logged, and disposeCamera is not called for them.
        if (errorCode == 1) {
            // No retry for thread issues
            state.cameraContext.disposeCamera(token, false, 1, false);
        } else if (errorCode == 2) {
            // Retry if session is active and target open
            if (state.cameraContext.getSession().isReopenAction() && state.cameraContext.getSession().getCameraState() == 3) {
                // getAndIncrement reports the count before this retry, so the first retry reports
                // 0 and the second reports 1.
                state.cameraContext.onOpenFailed(errorCode, 2, errorCode, state.cameraState.switchRetryCount.getAndIncrement(), false);
                Logger2.info(state.tag, "onCameraSwitchError now reopen camera");
                // Reopens with the camera's current surface, not the one passed to switchCamera.
                // It reuses the same token, so the reopen stays bound to this switch request.
                state.cameraImpl.openCamera(state.cameraContext.getSurface(), token, null);
            } else {
                // Give up and report failure
                Logger2.warn(state.tag, "onCameraSwitchError can't retry currentStatus:" + state.cameraContext.getSession().getCameraState() + ", targetOpen:" + state.cameraContext.getSession().isReopenAction());
                state.cameraContext.disposeCamera(token, false, 2, false);
            }
        }
    }

}
