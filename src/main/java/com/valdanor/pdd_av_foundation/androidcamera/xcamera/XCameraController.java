/*
 * Chooses between Camera1Impl and Camera2Impl for a shared XCameraState at construction and
 * records the chosen type (1 or 2) on the session. The rules are checked in order: the camera1 AB
 * flag, the camera2 AB flag on Lollipop or later, a horizontal pad, the forced API from the camera
 * config, and finally the inner config's API type with its fallback SDK version. Later, either
 * switch method can replace the implementation, but only while the camera is not open and the
 * session's switch value is 0. A successful switch marks the camera open, calls markStarted on the
 * old implementation, updates the session type and installs the new implementation.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.os.Build;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.BaseCameraImpl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.Camera2Impl;

public class XCameraController extends XCameraHolder {

    /**
     * Field initializers run before the constructor body, so both flags are already read when
     * initCameraImpl uses them; this flag is checked first and wins over every other rule.
     */
    private boolean useCamera1Ab = AbTestFlags.isAbTestEnabled("ab_use_camera_1_6220");
    /**
     * Honoured only on Lollipop or later; on older devices selection continues with the later
     * rules.
     */
    private boolean useCamera2Ab = AbTestFlags.isAbTestEnabled("ab_use_camera_2_6220");

    /**
     * Stores the given state and writes the chosen implementation into state.cameraImpl.
     */
    public XCameraController(XCameraState state) {
        this.state = state;
        // state must already hold tag, cameraContext, cameraState, innerConfig and eventListener.
        initCameraImpl();
    }

    /**
     * 初始化相机实现
     */
    private void initCameraImpl() {
        // The session camera type mirrors the chosen implementation: 1 for Camera1Impl, 2 for
        // Camera2Impl.
        state.cameraImpl = createCameraImpl();
        if (state.cameraImpl instanceof Camera1Impl) {
            Logger2.info(state.tag, "XCamera new Camera1Impl isEnableDeviceMonitor:" + state.cameraContext.getCameraConfig().isAutoFocus());
            state.cameraContext.getSession().setCameraType(1);
        }
        if (state.cameraImpl instanceof Camera2Impl) {
            Logger2.info(state.tag, "XCamera new Camera2Impl isEnableDeviceMonitor:" + state.cameraContext.getCameraConfig().isAutoFocus());
            state.cameraContext.getSession().setCameraType(2);
        }
    }

    /**
     * 创建指定能力的camera
     *
     * @return Camera相机实现
     */
    private BaseCameraImpl createCameraImpl() {
        if (useCamera1Ab) {
            Logger2.info(state.tag, "uid choose camera1 so force to camera1");
            return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
        }
        if (useCamera2Ab) {
            // Camera2 needs Lollipop (API 21); below it this rule falls through to the pad check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger2.info(state.tag, "uid choose camera2 so force to camera2");
                return new Camera2Impl(state.tag, state.cameraContext, state.eventListener);
            } else {
                Logger2.info(state.tag, "uid choose camera2 but unSupported");
            }
        }

        // A horizontal pad gets Camera1 whatever the forced API or inner config says.
        if (state.cameraState.isPadHorizontal) {
            Logger2.info(state.tag, "isPadPadHorizonModel so force to camera1");
            return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
        }

        // A forced API of 1 gives Camera1; 2 gives Camera2, or Camera1 before Lollipop; any other
        // value defers to the inner config.
        if (state.cameraContext.getCameraConfig().getForceCameraApi() == 1) {
            Logger2.info(state.tag, "FORCE_USE_CAMERA1");
            return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
        } else if (state.cameraContext.getCameraConfig().getForceCameraApi() == 2) {
            Logger2.info(state.tag, "FORCE_USE_CAMERA2");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
            } else {
                return new Camera2Impl(state.tag, state.cameraContext, state.eventListener);
            }
        } else {
            Logger2.info(state.tag, "SDK_SELECT_MATCHEST_CAMERA_API");
            // Example: API type 2 with fallback SDK 26 gives Camera1Impl on an API 24 device and
            // Camera2Impl on API 28. Any other API type, or a pre-Lollipop device, gives
            // Camera1Impl.
            int cameraApiSdkVersion = state.innerConfig.getCameraApiType();
            if (cameraApiSdkVersion == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT < state.innerConfig.getCameraApiFallbackSdkVersion()) {
                    // 当前设置兼容的最低Camera API是2,但SDK版本小于兼容的最低SDK版本,使用Camera API 1
                    return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
                } else {
                    // 当前设置兼容的最低Camera API是2,同时SDK版本大于等于兼容的最低SDK版本,使用Camera API 2
                    return new Camera2Impl(state.tag, state.cameraContext, state.eventListener);
                }
            } else {
                // 当前设置兼容的最低Camera API是1,使用Camera API 1
                return new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
            }
        }
    }


    /*
     * 切换Camera C1
     * */
    public boolean switchToCamera1() {
        // Allowed only from Camera2Impl, while the camera is not open, and while the session's
        // switch value is 0.
        if (state.cameraImpl instanceof Camera2Impl && state.cameraState.isOpen.get() == false && state.cameraContext.getSession().getHasSwitchCameraImpl() == 0) {
            Logger2.warn(state.tag, "switchToCamera1 success ");
            // The camera is marked open and the old implementation is marked started before it is
            // replaced; no call is made on the new Camera1Impl here.
            state.cameraState.isOpen.set(true);
            state.cameraImpl.markStarted();
            state.cameraContext.getSession().setCameraType(1);
            state.cameraImpl = new Camera1Impl(state.tag, state.cameraContext, state.eventListener);
            return true;
        } else {
            Logger2.warn(state.tag, "switchToCamera1 fail ");
            return false;
        }
    }

    /*
     * 切换Camera C2
     * */
    public boolean switchToCamera2() {
        // Requires an implementation other than Camera2Impl, a closed camera, a switch value of 0,
        // no horizontal pad, an inner API type other than 1, and Android 8.0 (API 26) or later,
        // which is stricter than the Lollipop check used at creation.
        if (!(state.cameraImpl instanceof Camera2Impl) && state.cameraState.isOpen.get() == false && state.cameraContext.getSession().getHasSwitchCameraImpl() == 0
                && !state.cameraState.isPadHorizontal && state.innerConfig.getCameraApiType() != 1
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger2.warn(state.tag, "switchToCamera2 success ");
            // Same steps as switchToCamera1, in the same order.
            state.cameraState.isOpen.set(true);
            state.cameraImpl.markStarted();
            state.cameraContext.getSession().setCameraType(2);
            state.cameraImpl = new Camera2Impl(state.tag, state.cameraContext, state.eventListener);
            return true;
        } else {
            Logger2.warn(state.tag, "switchToCamera2 fail mHasSwitchCameraImpl:" + state.cameraContext.getSession().getHasSwitchCameraImpl() + " VolantisConfig:" + state.innerConfig.getCameraApiType());
            return false;
        }
    }
}
