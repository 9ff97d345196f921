/*
 * Base class holding one XCameraState that subclasses such as XCameraController read and replace.
 * The state bundles the camera reference, flags, state, context, chosen implementation, inner
 * config and callbacks.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraFlags;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.BaseCameraImpl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraContext2;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraEventListener;

import java.lang.ref.WeakReference;

public class XCameraHolder {
    protected XCameraState state;

    /**
     * Inner, non-static class, so each instance needs an enclosing XCameraHolder and is created as
     * holder.new XCameraState().
     */
    public class XCameraState {
        public String tag = "";
        /**
         * Weak, so get() can return null once the camera is no longer strongly held.
         */
        public WeakReference<AbstractCamera> cameraRef; // 弱引用 持有AbstractCamera
        public CameraFlags config;  // 配置
        public CameraState cameraState;    // 状态
        public CameraContext2 cameraContext;   // 上下文
        /**
         * Set at controller construction and replaced by the switch methods.
         */
        public BaseCameraImpl cameraImpl; // 相机实现
        public CameraInnerConfig innerConfig;   // 内部配置项
        public CameraListenerManager cameraCallback;    // 事件回调
        public CameraEventListener eventListener;  // Camera相关事件监听
    }
}
