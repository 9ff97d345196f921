/*
 * Wraps a camera from the AV foundation library in a layout with a preview surface and relays its
 * preview frames to one CameraFrameListener. The camera is built once from the constructor.
 * openCamera and switchCamera abort until surfaceCreated stores the holder, and surfaceDestroyed
 * clears it again. When the lifecycle observer is registered, destroying the hosting
 * FragmentActivity releases the camera, after which the public camera calls do nothing.
 */
package com.valdanor.foundation.basekit.camera;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.lifecycle.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class CustomCameraView extends FrameLayout implements FocusStatusListener, FrameListener {
    private static final String TAG = "CustomCameraView";
    /**
     * On the activity's destroy it releases the camera; releaseCamera sets the field to null, so a
     * repeat call does nothing.
     */
    private final LifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(LifecycleOwner owner) {
            Logger2.logInfo(TAG, "onDestroy");
            releaseCamera();
        }
    };
    private CaptureSurfaceView surfaceView;
    /**
     * Null if creation failed in initCamera or after releaseCamera; the entry points check it
     * before use.
     */
    private AbstractCamera camera;
    /**
     * Set only between surfaceCreated and surfaceDestroyed or a release; opening and switching
     * need it.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Portrait target of 1080x1920; initSurface derives the aspect ratio and fixed buffer size
     * from it.
     */
    private Size previewSize = new Size(1080, 1920);
    private CameraFrameListener frameListener;
    private boolean focusing = false;

    public CustomCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void init(Context context) {
        // The camera is created before the layout is inflated and before initSurface adds the
        // surface callback that may open it.
        initCamera(context);
        LayoutInflater.from(context).inflate(R.layout.custom_camera_view, this, true);
        initSurface();
        // Lifecycle-based release happens only when this experiment key returns true, which is
        // also the default.
        if (AbTestManager.getBoolean("ab_fix_custom_camera_release_51202", true)) {
            registerLifecycle();
        }
    }

    private void initCamera(Context context) {
        try {
            // Starts on camera id 0 with rotation 0. A failure is logged and leaves camera null.
            CameraConfig config = CameraConfig.builder()
                    .setCameraId(0)
                    .setRotation(0).build();
            camera = AbstractCamera.create(context, config);
            camera.setFaceDetectListener(this);
            camera.setFocusStatusListener(this);
            camera.setBusinessId("station_ocr");
        } catch (Exception e) {
            PLog.e(TAG, "registerXCamera error: " + SafeCollections.getStackTraceString(e));
        }
    }

    public void setCameraMediaFrameListener(CameraFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void onFocusStatus(int status) {
        // Status 1 starts focusing and any other value ends it. The flag makes each transition log
        // once: statuses 1, 1, 0 log one begin and one end.
        if (status == 1) {
            if (!focusing) {
                PLog.i(TAG, "beginFocus: " + status);
                focusing = true;
            }
        } else {
            if (focusing) {
                PLog.i(TAG, "endFocus: " + status);
                focusing = false;
            }
        }
    }

    @Override
    public void onFrame(FrameBuffer2 buffer) {
        // Other frame types, and any frame that arrives while no listener is set, are dropped.
        if (buffer instanceof ByteBufferFrame) {
            final ByteBufferFrame byteBufferFrame = (ByteBufferFrame) buffer;
            if (frameListener != null) {
                frameListener.onFrame(byteBufferFrame);
            }
        }
    }

    private void initSurface() {
        surfaceView = findViewById(R.id.surface_view);

        final SurfaceHolder surfaceViewHolder = surfaceView.getHolder();
        // With 1080x1920 the ratio is 1920/1080, about 1.78, and the buffer is fixed at 1920x1080
        // with height and width swapped.
        surfaceView.setAspectRatio(previewSize.getHeight() * 1.0f / previewSize.getWidth());
        surfaceViewHolder.setFixedSize(previewSize.getHeight(), previewSize.getWidth());
        surfaceViewHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // The holder is stored first so a later openCamera can use it. The camera opens
                // right away unless it is null, reports focus support, or the app is in the
                // background.
                if (camera == null || camera.isFocusSupported() || AppLifecycle.isAppBackground()) {
                    PLog.e(TAG, "[onSurfaceCreated] camera is open or app is in background.");
                    return;
                }
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                PLog.i(TAG, "[surfaceChanged] width = %s, height = %s", width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null) {
                    // Stopping and clearing the holder make openCamera and switchCamera abort
                    // until a new surface is created.
                    camera.stop();
                }
                surfaceHolder = null;
            }
        });
    }

    public void openCamera() {
        if (camera == null || surfaceHolder == null) {
            PLog.i(TAG, "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", camera, surfaceHolder);
            return;
        }

        // Zoom 1.4 is applied on every successful open. Both outcomes are reported: success with
        // code 0, failure with the camera's error code.
        camera.openCamera(surfaceHolder, new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                PLog.i(TAG, "onCameraOpened");
                if (camera != null) {
                    camera.setZoomRatio(1.4f);
                }
                PmmReportUtil.reportCameraStatus(0, "success");
            }

            @Override
            public void onCameraOpenError(int code) {
                PLog.e(TAG, "[onCameraOpenError] with code: " + code);
                PmmReportUtil.reportCameraStatus(code, "fail");
            }
        });
    }

    public void closeCamera() {
        // Stops only when the camera reports focus support, the same check surfaceCreated uses to
        // skip opening.
        if (camera != null && camera.isFocusSupported()) {
            camera.stop();
        }
    }

    public interface CameraFrameListener {
        void onFrame(ByteBufferFrame frame);
    }

    public interface CameraSwitchListener2 {
        void onSwitch(boolean newVisible);
    }

    public void switchCamera(CameraSwitchListener2 listener) {
        if (camera == null || surfaceHolder == null) {
            PLog.i(TAG, "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", camera, surfaceHolder);
            return;
        }

        // On success the 1.4 zoom is applied again and the listener receives camera.isFlashOn().
        // Errors are only logged and the listener is not called.
        camera.switchCamera(surfaceHolder, new CameraSwitchListener() {
            @Override
            public void onCameraSwitched(int i) {
                PLog.i(TAG, "onCameraSwitched, i: " + i);
                camera.setZoomRatio(1.4f);
                Safe.ifPresentOnUi(listener, switchListener -> notifySwitch(switchListener));
            }

            private void notifySwitch(CameraSwitchListener2 switchListener) {
                switchListener.onSwitch(camera.isFlashOn());
            }

            @Override
            public void onCameraSwitchError(int code) {
                PLog.e(TAG, "[onCameraSwitchError] with code: " + code);
            }
        });
    }

    public void setFlashOn(boolean newOn) {
        try {
            if (camera != null) {
                // true selects flash mode 2 and false mode 0; exceptions from the camera are
                // logged, not thrown.
                if (newOn) {
                    camera.setFlashMode(2);
                } else {
                    camera.setFlashMode(0);
                }
            }
        } catch (Exception e) {
            Logger2.logError(TAG, e);
        }
    }

    private void registerLifecycle() {
        Context context = getContext();
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            final Lifecycle lifecycle = activity.getLifecycle();
            // Removing first keeps the observer from being added twice. A context that is not a
            // FragmentActivity gets no automatic release.
            lifecycle.removeObserver(lifecycleObserver);
            lifecycle.addObserver(lifecycleObserver);
        }
    }

    /**
     * Clearing the holder as well makes openCamera and switchCamera return early after a release.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        surfaceHolder = null;
    }
}
